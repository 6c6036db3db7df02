/*
 * Shows the result of activating a profile, choosing the dialog by type. Type 1 reports in the
 * download dialog; any other type normally uses the progress dialog. On failure, the download
 * dialog is still used when it is visible. Dialog work is posted to the UI thread, and every path
 * reloads the profile list.
 */
package esim.ui;

import app.res.StringIds;

import app.esim.OperationListener;

import android.util.Log;
import android.widget.Toast;

import com.cmcc.travelerdialer.esim.EsimDownloadActivity;

public final class ProfileActivationCallback implements OperationListener {
    public final String iccid;
    public final String aid;
    public final int type;
    public final EsimDownloadActivity activity;

    public ProfileActivationCallback(EsimDownloadActivity activity, String iccid, String aid, int type) {
        this.iccid = iccid;
        this.aid = aid;
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(() -> {
            Log.d("EsimDownloadActivity:ACME_DEVICE", "Profile Activated: ICCID=" + iccid + ", AID=" + aid + " . type:" + type);
            // If type is 1 and no download dialog exists, success shows no dialog at all.
            if (type == 1) {
                if (activity.downloadDialog != null) {
                    activity.downloadDialog.showResult(
                            activity.getString(StringIds.download_activate_success),
                            activity.getString(StringIds.activate_success),
                            activity.getString(StringIds.success_button),
                            1,
                            null,
                            v -> activity.dismissDownloadDialog());
                }
            } else if (activity.progressDialog != null) {
                activity.progressDialog.showResult(
                        activity.getString(StringIds.activate_success),
                        "",
                        activity.getString(StringIds.success_button),
                        v -> activity.dismissProgressDialog());
            } else {
                activity.dismissProgressDialog();
            }

        });
        // 刷新列表以更新显示
        activity.loadProfiles();
    }

    @Override
    public void onFailure(String message, int errorCode, String detail) {
        activity.runOnUiThread(() -> {
            Log.e(
                    "EsimDownloadActivity:ACME_DEVICE",
                    "Profile Active failed: ICCID="
                            + iccid
                            + ", AID="
                            + aid
                            + ", error="
                            + message
                            + ", resultType="
                            + errorCode);
            Toast.makeText(activity, "Profile Active failed: " + message, Toast.LENGTH_SHORT).show();
            // For type 0 with the download dialog visible, this test fails, so the failure is
            // shown in the download dialog instead.
            if (type != 1) {
                if (!(activity.downloadDialog != null && activity.downloadDialog.isShowing())) {
                    if (activity.progressDialog != null) {
                        activity.progressDialog.showResult(
                                activity.getString(StringIds.activate_failed),
                                message,
                                activity.getString(StringIds.failure_button),
                                v -> activity.dismissProgressDialog());
                        // 刷新列表以更新显示
                        activity.loadProfiles();
                    } else {
                        activity.dismissProgressDialog();
                        // 刷新列表以更新显示
                        activity.loadProfiles();
                    }
                    // Returning skips the download-dialog branch below, so each failure reloads
                    // the list only once.
                    return;
                }
            }
            // Reached for type 1, or for any type while the download dialog is visible.
            if (activity.downloadDialog != null) {
                activity.downloadDialog.showResult(
                        activity.getString(StringIds.activate_failed),
                        message,
                        activity.getString(StringIds.failure_button),
                        1,
                        null,
                        v -> activity.dismissDownloadDialog());
            }
            // 刷新列表以更新显示
            activity.loadProfiles();
        });
    }

    @Override
    public void onProgress(int progress) {}
}
