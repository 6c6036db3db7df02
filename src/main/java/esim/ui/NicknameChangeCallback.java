/*
 * Reports the result of a nickname change with a toast and a log line. Success reloads the profile
 * list, but failure leaves it as it is. Toasts are made directly on the calling thread, not posted
 * with runOnUiThread.
 */
package esim.ui;

import app.esim.OperationListener;

import android.util.Log;
import android.widget.Toast;

import com.cmcc.travelerdialer.esim.EsimDownloadActivity;

public final class NicknameChangeCallback implements OperationListener {
    public final String iccid;
    /**
     * Only logged on success; it is not applied to any profile here.
     */
    public final String nickname;
    public final EsimDownloadActivity activity;

    public NicknameChangeCallback(EsimDownloadActivity activity, String iccid, String nickname) {
        this.iccid = iccid;
        this.nickname = nickname;
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        Toast.makeText(activity, "Nickname Changed", Toast.LENGTH_SHORT).show();
        Log.d("EsimDownloadActivity:ACME_DEVICE", "Nickname Changed: ICCID=" + iccid + ", NickName=" + nickname);
        activity.loadProfiles();
    }

    @Override
    public void onFailure(String message, int errorCode, String detail) {
        Toast.makeText(activity, "Changing Failed: " + message, Toast.LENGTH_SHORT).show();
        // Only message is logged; detail is not used.
        Log.e("EsimDownloadActivity:ACME_DEVICE",
                "Changing Failed: ICCID=" + iccid + ", error=" + message);
    }

    /**
     * Progress events are ignored.
     */
    @Override
    public void onProgress(int progress) {}
}
