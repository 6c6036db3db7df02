/*
 * Drives the activity's download dialog while a profile is downloaded and installed. Progress
 * events post updateProgressView, which switches the dialog from its content view to the progress
 * layout. Success shows a toast and refreshes profiles, and failure records the detail, shows a
 * long toast and opens a message dialog. Each UI change is posted with runOnUiThread.
 */
package esim.ui;

import app.res.StringIds;

import app.esim.OperationListener;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cmcc.travelerdialer.esim.EsimDownloadActivity;

public final class DownloadCallback implements OperationListener {
    public final EsimDownloadActivity activity;

    public DownloadCallback(EsimDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        Log.d("EsimDownloadActivity:ACME_DEVICE", "下载成功");
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, activity.getString(StringIds.download_success), Toast.LENGTH_SHORT)
                    .show();
            activity.refreshProfiles();
        });
    }

    public void updateProgressView(int progress) {
        // Skips updates when the dialog was never created or is hidden, so late events don't
        // reopen it.
        if (!(activity.downloadDialog != null && activity.downloadDialog.isShowing())) {
            return;
        }
        // This local called progressBar actually holds the progress layout; the real bar is
        // checked separately.
        View progressBar = activity.downloadDialog.progressLayout;
        View contentView = activity.downloadDialog.contentView;
        if (progressBar == null || activity.downloadDialog.progressBar == null || contentView == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        activity.downloadDialog.progressBar.setProgress(progress);
    }

    @Override
    public void onFailure(String message, int errorCode, String detail) {
        // Stored before posting. The dialog uses this call's own detail when the UI task runs, so
        // a later failure cannot replace it first.
        activity.lastFailureDetail = detail;
        Log.d("EsimDownloadActivity:ACME_DEVICE", "下载失败: " + message + ", 详细信息: " + detail);
        activity.runOnUiThread(() -> {
            Toast.makeText(
                            activity,
                            activity.getString(StringIds.download_failed) + message,
                            Toast.LENGTH_LONG)
                    .show();
            activity.showMessageDialog(detail, message);
        });
    }

    @Override
    public void onProgress(int progress) {
        // Logging happens on the calling thread; only the view update is posted.
        Log.d("EsimDownloadActivity:ACME_DEVICE", "下载进度: " + progress + "%");
        activity.runOnUiThread(() -> updateProgressView(progress));
    }
}
