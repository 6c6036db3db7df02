/*
 * Adapts AtCallback to a single-string CommandResponseListener: success joins the response lines,
 * an error passes its text, a timeout passes the command plus timeout. Callers tell the outcomes
 * apart only by content, as onSimStatus does.
 */
package app.modem;

import app.log.DebugLog;

import android.util.Log;

import java.util.List;

public final class AtResponseCallback implements AtCallback {
    public final CommandResponseListener responseListener;

    public AtResponseCallback(CommandResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    @Override
    public void onSuccess(String command, List<String> response) {
        DebugLog.log("AT command succeeded: ", command, AtModemController.TAG);
        // With no listener, success is only logged.
        if (responseListener != null) {
            String resultString = "";
            // Lines are joined with \n and no trailing newline, e.g. [a, b] gives a\nb; null or
            // empty lines give an empty string.
            if (response != null && !response.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < response.size(); i++) {
                    sb.append(response.get(i));
                    if (i < response.size() - 1) {
                        sb.append("\n");
                    }
                }
                resultString = sb.toString();
            }
            responseListener.onCommandResponse(resultString);
        }
    }

    @Override
    public void onError(String command, String error) {
        if (responseListener != null) {
            responseListener.onCommandResponse(error);
        }
        Log.e(AtModemController.TAG, "AT command failed: " + command + ", error: " + error);
    }

    @Override
    public void onTimeout(String command) {
        if (responseListener != null) {
            // No separator is added: CPIN? gives CPIN?timeout.
            responseListener.onCommandResponse(command + "timeout");
        }
        Log.w(AtModemController.TAG, "AT command timed out: " + command);
    }
}
