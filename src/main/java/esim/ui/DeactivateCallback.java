/*
 * Reports the end of a profile deactivation back to the activity, identified by the ICCID and AID
 * it was created with. Both outcomes post their work to the UI thread, show a toast, and end with
 * the progress dialog dismissed and the profile list reloaded. When a progress dialog exists, that
 * cleanup waits until its result button is pressed; otherwise it runs at once. Progress updates
 * are ignored.
 */
package esim.ui;

import app.res.StringIds;

import app.esim.OperationListener;

import android.util.Log;
import android.widget.Toast;

import com.cmcc.travelerdialer.esim.EsimDownloadActivity;

public final class DeactivateCallback implements OperationListener {
    public final String iccid;
    public final String aid;
    public final EsimDownloadActivity activity;

    public DeactivateCallback(EsimDownloadActivity activity, String iccid, String aid) {
        this.iccid = iccid;
        this.aid = aid;
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        // The listener may be called off the main thread, and Toast and dialog calls need the UI
        // thread.
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "ICCID " + iccid + " Deactive success", Toast.LENGTH_SHORT).show();
            Log.d("EsimDownloadActivity:ACME_DEVICE", "Profile Deactive success: ICCID=" + iccid + ", AID=" + aid);
            if (activity.progressDialog != null) {
                // An empty second text leaves the success result with no detail message.
                activity.progressDialog.showResult(
                        activity.getString(StringIds.deactivate_success),
                        "",
                        activity.getString(StringIds.success_button),
                        v -> {
                            // Dismissing before reloading means the refreshed list shows once the
                            // dialog is gone.
                            activity.dismissProgressDialog();
                            activity.loadProfiles();
                        });
            } else {
                activity.dismissProgressDialog();
                activity.loadProfiles();
            }
        });
    }

    @Override
    public void onFailure(String message, int errorCode, String detail) {
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "ICCID " + iccid + " Deactive failed: " + message, Toast.LENGTH_SHORT)
                    .show();
            // Failure follows the same dialog rules as success, with message as the dialog
            // text.
            if (activity.progressDialog != null) {
                activity.progressDialog.showResult(
                        activity.getString(StringIds.deactivate_failed),
                        message,
                        activity.getString(StringIds.failure_button),
                        v -> {
                            activity.dismissProgressDialog();
                            activity.loadProfiles();
                        });
            } else {
                activity.dismissProgressDialog();
                activity.loadProfiles();
            }
        });
    }

    @Override
    public void onProgress(int progress) {}
}
