/*
 * Reports the modem's reply to a set-nickname AT command for one profile under operation code
 * 1004. None of its paths calls resetState, so the handler's state is left as it was. The
 * constructor takes a NicknameChangeCallback but stores it in an OperationListener field, so that
 * type must implement OperationListener for this to compile.
 */
package app.esim;

import esim.ui.NicknameChangeCallback;

import android.util.Log;

import java.util.List;

import app.modem.AtCallback;

public final class SetNicknameCallback implements AtCallback {
    public final String iccid;
    public final String nickname;
    public final OperationListener listener;
    public final EsimLpaHandler controller;

    public SetNicknameCallback(EsimLpaHandler controller, String iccid, String nickname, NicknameChangeCallback listener) {
        this.iccid = iccid;
        this.nickname = nickname;
        this.listener = listener;
        this.controller = controller;
    }

    @Override // app.modem.AtCallback
    public final void onSuccess(String cmd, List lines) {
        Log.d(EsimLpaHandler.LOG_TAG, "设置昵称成功: ICCID=" + this.iccid + ", nickname=" + this.nickname);
        this.controller.notifySuccess(this.listener, 1004);
    }

    @Override // app.modem.AtCallback
    public final void onError(String cmd, String error) {
        Log.e(EsimLpaHandler.LOG_TAG, "设置昵称失败: " + error);
        this.controller.notifyError(this.listener, 1004, "设置昵称失败: " + error);
    }

    @Override // app.modem.AtCallback
    public final void onTimeout(String cmd) {
        Log.e(EsimLpaHandler.LOG_TAG, "设置昵称超时");
        this.controller.notifyError(this.listener, 1004, "设置昵称超时");
    }
}
