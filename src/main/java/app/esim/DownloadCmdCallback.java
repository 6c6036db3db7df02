/*
 * Second step of a profile download, created by ExternalPostCallback once its command succeeds; it
 * reads the listener and handler through that owner instead of holding its own copies. Success
 * only raises progress to 40 and calls neither resetState nor notifySuccess, so the operation
 * stays open for a later step. Errors and timeouts report code 1000 and then reset the handler.
 */
package app.esim;

import android.util.Log;

import java.util.List;

import app.modem.AtCallback;

public final class DownloadCmdCallback implements AtCallback {
    public final ExternalPostCallback owner;
    public final String command;

    public DownloadCmdCallback(ExternalPostCallback owner, String command) {
        this.command = command;
        this.owner = owner;
    }

    @Override // app.modem.AtCallback
    public final void onSuccess(String cmd, List lines) {
        Log.d(EsimLpaHandler.LOG_TAG, "down load cmd successful, waiting URC cmd: " + this.command);
        this.owner.controller.notifyProgress(this.owner.listener, 40);
    }

    @Override // app.modem.AtCallback
    public final void onError(String cmd, String error) {
        Log.d(EsimLpaHandler.LOG_TAG, "down load cmd failed.: ");
        this.owner.controller.notifyError(this.owner.listener, 1000, "发送下载命令失败: " + error);
        this.owner.controller.resetState();
    }

    @Override // app.modem.AtCallback
    public final void onTimeout(String cmd) {
        Log.d(EsimLpaHandler.LOG_TAG, "down load cmd timeout. ");
        this.owner.controller.notifyError(this.owner.listener, 1000, "下载命令超时");
        this.owner.controller.resetState();
    }
}
