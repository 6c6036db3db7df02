/*
 * First step of enabling or disabling a profile. It waits for the external-post command and, on
 * success, sends enableprofile or disableprofile for the stored ICCID and AID, handing itself to a
 * ToggleProfileAtCallback for the reply. That next callback reads these fields, so they form the
 * request shared across both steps. If external-post fails or times out, the handler is reset and
 * code 1006 is reported, the same code the download flow uses for this step.
 */
package app.esim;

import android.util.Log;

import java.util.List;

import app.modem.AtCallback;

public final class ToggleProfileExternalCallback implements AtCallback {
    public final boolean enable;
    public final String iccid;
    public final String aid;
    public final OperationListener listener;
    public final EsimLpaHandler controller;

    public ToggleProfileExternalCallback(EsimLpaHandler controller, boolean enable, String iccid, String aid, OperationListener listener) {
        this.enable = enable;
        this.iccid = iccid;
        this.aid = aid;
        this.listener = listener;
        this.controller = controller;
    }

    @Override // app.modem.AtCallback
    public final void onSuccess(String cmd, List lines) {
        Log.d(EsimLpaHandler.LOG_TAG, "externalpost命令成功");

        // Quotes are escaped as in the download command, so an ICCID or AID containing a quote
        // still produces one quoted argument.
        String escapedIccid = this.iccid.replace("\"", "\\\"");
        String escapedAid = this.aid.replace("\"", "\\\"");
        // For example, enabling with ICCID 123 and AID A0 gives LPA="enableprofile","123","A0".
        String lpaCmd = "LPA=\"" + (this.enable ? "enableprofile" : "disableprofile") + "\",\"" + escapedIccid + "\",\"" + escapedAid + "\"";
        Log.d(EsimLpaHandler.LOG_TAG, "发送Profile操作命令: " + lpaCmd);
        this.controller.atService.commandManager.enqueueCommand(lpaCmd, true, 5000L, new ToggleProfileAtCallback(this), null);
    }

    @Override // app.modem.AtCallback
    public final void onError(String cmd, String error) {
        Log.e(EsimLpaHandler.LOG_TAG, "externalpost命令失败: " + error);
        this.controller.resetState();
        this.controller.notifyError(this.listener, 1006, "externalpost命令失败: " + error);
    }

    @Override // app.modem.AtCallback
    public final void onTimeout(String cmd) {
        Log.e(EsimLpaHandler.LOG_TAG, "externalpost命令超时");
        this.controller.resetState();
        this.controller.notifyError(this.listener, 1006, "externalpost命令超时");
    }
}
