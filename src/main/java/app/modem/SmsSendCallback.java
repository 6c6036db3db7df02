/*
 * Turns a send command's AtCallback outcome into SmsResultListener calls, dropping the command
 * text and response lines; only the error text is passed on. Each outcome is logged first, and
 * with a null listener logging is all that happens.
 */
package app.modem;

import android.util.Log;

import java.util.List;

public final class SmsSendCallback implements AtCallback {
    public final SmsResultListener listener;

    public SmsSendCallback(SmsResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String command, List<String> response) {
        Log.d(AtModemController.TAG, "SMS sent successfully");
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onError(String command, String error) {
        Log.e(AtModemController.TAG, "SMS send error: " + error);
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void onTimeout(String command) {
        Log.e(AtModemController.TAG, "SMS send timeout");
        if (listener != null) {
            listener.onTimeout();
        }
    }
}
