/*
 * Waits for the reply to the LPA notification command that is queued after a profile is enabled.
 * When the command succeeds the callback only logs, leaving the operation open for later messages.
 * On failure or timeout it resets the handler and reports code 1001 with a fixed message, dropping
 * the modem's error text.
 */
package app.esim;

import android.util.Log;

import java.util.List;

import app.modem.AtCallback;

public final class NotificationCallback implements AtCallback {
    public final OperationListener listener;
    public final int opType;
    public final EsimLpaHandler controller;

    public NotificationCallback(EsimLpaHandler controller, OperationListener listener) {
        this.listener = listener;
        // Always 1001, whatever triggered the command; ToggleProfileAtCallback also sets the
        // handler's opType to this value before creating this object.
        this.opType = 1001;
        this.controller = controller;
    }

    @Override // app.modem.AtCallback
    public final void onSuccess(String cmd, List lines) {
        Log.d(EsimLpaHandler.LOG_TAG, "notification命令发送成功，等待LPAPOSTDATA和LPANOTIFICATION");
    }

    @Override // app.modem.AtCallback
    public final void onError(String cmd, String error) {
        Log.e(EsimLpaHandler.LOG_TAG, "notification命令失败: " + error);
        this.controller.resetState();
        this.controller.notifyError(this.listener, this.opType, "操作失败");
    }

    @Override // app.modem.AtCallback
    public final void onTimeout(String cmd) {
        Log.e(EsimLpaHandler.LOG_TAG, "notification命令超时");
        this.controller.resetState();
        this.controller.notifyError(this.listener, this.opType, "操作失败");
    }
}
