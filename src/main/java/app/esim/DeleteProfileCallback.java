/*
 * Handles the modem's reply to a profile delete AT command for one ICCID and AID, which are kept
 * only for logging. Every outcome first calls resetState on the shared EsimLpaHandler and then
 * reports to the listener under operation code 1003, so the handler is idle again before the
 * listener hears the result.
 */
package app.esim;

import android.util.Log;

import java.util.List;

import app.modem.AtCallback;

public final class DeleteProfileCallback implements AtCallback {
    public final String iccid;
    public final String aid;
    public final OperationListener listener;
    public final EsimLpaHandler controller;

    public DeleteProfileCallback(OperationListener listener, EsimLpaHandler controller, String iccid, String aid) {
        this.iccid = iccid;
        this.aid = aid;
        this.listener = listener;
        this.controller = controller;
    }

    @Override // app.modem.AtCallback
    public final void onSuccess(String cmd, List lines) {
        Log.d(EsimLpaHandler.LOG_TAG, "删除Profile AT成功: ICCID=" + this.iccid + ", AID=" + this.aid + "，无需notification");
        // A successful delete queues no follow-up notification command, so the operation ends
        // here.
        this.controller.resetState();
        this.controller.notifySuccess(this.listener, 1003);
    }

    @Override // app.modem.AtCallback
    public final void onError(String cmd, String error) {
        Log.e(EsimLpaHandler.LOG_TAG, "删除Profile失败: " + error);
        this.controller.resetState();
        this.controller.notifyError(this.listener, 1003, "删除失败: " + error);
    }

    @Override // app.modem.AtCallback
    public final void onTimeout(String cmd) {
        Log.e(EsimLpaHandler.LOG_TAG, "删除Profile超时");
        this.controller.resetState();
        this.controller.notifyError(this.listener, 1003, "删除超时");
    }
}
