/*
 * Second step of enabling or disabling a profile, reached from ToggleProfileExternalCallback,
 * whose fields it reads for the flag, listener and handler. Disabling finishes when the command
 * succeeds, with code 1002. Enabling does not finish yet: it switches the handler's opType to 1001
 * and queues an LPA notification command with a NotificationCallback, leaving the handler busy.
 * Errors and timeouts reset the handler and choose 1001 or 1002 from the enable flag.
 */
package app.esim;

import android.util.Log;

import java.util.List;

import app.modem.AtCallback;

public final class ToggleProfileAtCallback implements AtCallback {
    public final ToggleProfileExternalCallback request;

    public ToggleProfileAtCallback(ToggleProfileExternalCallback request) {
        this.request = request;
    }

    @Override // app.modem.AtCallback
    public final void onSuccess(String cmd, List lines) {
        if (this.request.enable) {
            Log.d(EsimLpaHandler.LOG_TAG, "enableprofile AT成功，发送notification，LPANOTIFICATION=1 才认为激活成功");
            ToggleProfileExternalCallback req = this.request;
            EsimLpaHandler ctrl = req.controller;
            OperationListener listener = req.listener;
            // Set before the command is queued, so the handler already holds 1001 before any reply
            // to it can come back.
            ctrl.opType = 1001;
            // The notification command carries a single empty quoted argument:
            // LPA="notification","".
            String notifCmd = "LPA=\"notification\",\"\"";
            Log.d(EsimLpaHandler.LOG_TAG, "发送notification命令: " + notifCmd + ", opType=" + ctrl.opType);
            ctrl.atService.commandManager.enqueueCommand(notifCmd, true, 5000L, new NotificationCallback(ctrl, listener), null);
        } else {
            Log.d(EsimLpaHandler.LOG_TAG, "disableprofile AT成功，无需notification");
            // Disabling resets the handler before reporting success, the same order the error
            // paths use.
            this.request.controller.resetState();
            ToggleProfileExternalCallback req = this.request;
            req.controller.notifySuccess(req.listener, 1002);
        }
    }

    @Override // app.modem.AtCallback
    public final void onError(String cmd, String error) {
        Log.e(EsimLpaHandler.LOG_TAG, "Profile操作失败: " + error);
        this.request.controller.resetState();
        ToggleProfileExternalCallback req = this.request;
        req.controller.notifyError(req.listener, req.enable ? 1001 : 1002, "操作失败: " + error);
    }

    @Override // app.modem.AtCallback
    public final void onTimeout(String cmd) {
        Log.e(EsimLpaHandler.LOG_TAG, "Profile操作超时");
        this.request.controller.resetState();
        ToggleProfileExternalCallback req = this.request;
        req.controller.notifyError(req.listener, req.enable ? 1001 : 1002, "操作超时");
    }
}
