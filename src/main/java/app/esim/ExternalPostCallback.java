/*
 * First step of a profile download. It waits for the reply to an external-post command and, on
 * success, builds and queues the LPA DOWNLOAD command with a DownloadCmdCallback that keeps this
 * object as its owner. Progress is reported as 10 and then 30 here, and as 40 in the next
 * callback. If external-post fails or times out, code 1006 is reported and the handler is reset.
 */
package app.esim;

import android.util.Log;

import java.util.List;

import app.modem.AtCallback;

public final class ExternalPostCallback implements AtCallback {
    public final OperationListener listener;
    public final String smdpAddress;
    public final String matchingId;
    public final EsimLpaHandler controller;

    public ExternalPostCallback(OperationListener listener, EsimLpaHandler controller, String smdpAddress, String matchingId) {
        this.listener = listener;
        this.smdpAddress = smdpAddress;
        this.matchingId = matchingId;
        this.controller = controller;
    }

    @Override // app.modem.AtCallback
    public final void onSuccess(String cmd, List lines) {
        this.controller.notifyProgress(this.listener, 10);
        // Quotes inside the address and matching ID are backslash-escaped so they cannot end the
        // quoted AT argument early; for example, an ID a"b becomes a\"b.
        String escapedAddress = this.smdpAddress.replace("\"", "\\\"");
        String escapedMatchingId = this.matchingId.replace("\"", "\\\"");
        // The fourth argument is always an empty quoted string, so the command reads
        // LPA="DOWNLOAD","addr","id","".
        String downloadCommand = "LPA=\"" + "DOWNLOAD" + "\",\"" + escapedAddress + "\",\"" + escapedMatchingId + "\",\"" + "" + "\"";
        Log.d(EsimLpaHandler.LOG_TAG, "external successful, send down load cmd: " + downloadCommand);
        this.controller.notifyProgress(this.listener, 30);
        // Queued with a 30000 ms timeout, six times the 5000 ms used for the profile toggle and
        // notification commands.
        this.controller.atService.commandManager.enqueueCommand(downloadCommand, true, 30000L, 
            new DownloadCmdCallback(this, downloadCommand), null);
    }

    @Override // app.modem.AtCallback
    public final void onError(String cmd, String error) {
        Log.d(EsimLpaHandler.LOG_TAG, "external post cmd failed. ");
        this.controller.notifyError(this.listener, 1006, "externalpost cmd failed.: " + error);
        this.controller.resetState();
    }

    @Override // app.modem.AtCallback
    public final void onTimeout(String cmd) {
        Log.d(EsimLpaHandler.LOG_TAG, "external post cmd timeout. ");
        this.controller.notifyError(this.listener, 1006, "外部交互模式命令超时");
        this.controller.resetState();
    }
}
