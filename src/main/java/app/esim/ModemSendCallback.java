/*
 * Tracks the reply to a single send of LPA response data to the modem, using the handler's shared
 * progress and callback fields instead of a listener of its own. Success raises progress by 5
 * without ending the operation; an error or timeout reports code 1007 and resets the handler.
 */
package app.esim;

import android.util.Log;

import java.util.List;

import app.modem.AtCallback;

public final class ModemSendCallback implements AtCallback {
    public final EsimLpaHandler controller;

    public ModemSendCallback(EsimLpaHandler controller) {
        this.controller = controller;
    }

    @Override // app.modem.AtCallback
    public final void onSuccess(String cmd, List lines) {
        Log.d(EsimLpaHandler.LOG_TAG, "send to modem响应已返回底层，等待后续交互或结束");
        // The cap keeps repeated sends from ever reaching 100: from 88 the next value is 90 rather
        // than 93, and from 90 it stays at 90.
        this.controller.progress = Math.min(this.controller.progress + 5, 90);
        this.controller.notifyProgress(this.controller.callback, this.controller.progress);
    }

    @Override // app.modem.AtCallback
    public final void onError(String cmd, String error) {
        Log.d(EsimLpaHandler.LOG_TAG, "send to modem failed");
        this.controller.notifyError(this.controller.callback, 1007, "发送LPA AT命令响应失败: " + error);
        this.controller.resetState();
    }

    @Override // app.modem.AtCallback
    public final void onTimeout(String cmd) {
        Log.d(EsimLpaHandler.LOG_TAG, "send to modem timeout");
        this.controller.notifyError(this.controller.callback, 1007, "发送LPA AT命令响应超时");
        this.controller.resetState();
    }
}
