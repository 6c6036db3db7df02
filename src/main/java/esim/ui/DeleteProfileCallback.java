/*
 * Reacts to the result of a profile deletion by logging it and reloading the profile list, whether
 * it succeeded or failed. Nothing here is posted to the UI thread, so loadProfiles runs on
 * whatever thread invokes the listener.
 */
package esim.ui;

import android.util.Log;

import com.cmcc.travelerdialer.esim.EsimDownloadActivity;

import app.esim.OperationListener;

public final class DeleteProfileCallback implements OperationListener {
    public final String iccid;
    public final String aid;
    public final EsimDownloadActivity activity;

    public DeleteProfileCallback(EsimDownloadActivity activity, String iccid, String aid) {
        this.iccid = iccid;
        this.aid = aid;
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        Log.d("EsimDownloadActivity:ACME_DEVICE", "Profile删除成功: ICCID=" + iccid + ", AID=" + aid);
        // 刷新列表以更新显示
        activity.loadProfiles();
    }

    @Override
    public void onFailure(String message, int errorCode, String detail) {
        Log.e("EsimDownloadActivity:ACME_DEVICE", "Profile删除失败: ICCID=" + iccid + ", AID=" + aid
                + ", error=" + message);
        // 刷新列表
        activity.loadProfiles();
    }

    @Override
    public void onProgress(int progress) {}
}
