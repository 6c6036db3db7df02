/*
 * When callApi exists, this puts the shared download dialog into progress mode at 0 with its
 * buttons hidden, shows it, then asks callApi to download and install the profile. The
 * DownloadCallback passed along later updates this same dialog, so it must be prepared first. With
 * callApi null, only the log line runs.
 */
package esim.ui;

import app.res.StringIds;

import app.dialogs.ProgressResultDialog;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.cmcc.travelerdialer.esim.EsimDownloadActivity;

/** 启动 eSIM 下载：显示进度对话框并发起下载安装 */
public final class EsimDownloadStarter {
    public final EsimDownloadActivity activity;

    public EsimDownloadStarter(EsimDownloadActivity activity) {
        this.activity = activity;
    }

    public void startDownload(String serverUrl, String matchingId) {
        Log.d("EsimDownloadActivity:ACME_DEVICE", "扫描到二维码: ServerUrl=" + serverUrl + ", ActiveCode=" + matchingId);
        if (activity.callApi != null) {
            String message = activity.getString(StringIds.downloading_title);
            // The dialog is created once and reused, so a second scan resets the existing one
            // instead of stacking another.
            if (activity.downloadDialog == null) {
                activity.downloadDialog = new ProgressResultDialog(activity);
            }
            ProgressResultDialog dialog = activity.downloadDialog;
            View progressBar = dialog.progressLayout;
            View contentView = dialog.contentView;
            if (progressBar != null && dialog.progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
                dialog.progressBar.setProgress(0);
            }
            if (dialog.titleView != null && !TextUtils.isEmpty(message)) {
                dialog.titleView.setText(message);
            }
            View buttonBar = dialog.buttonBar;
            if (buttonBar != null) {
                buttonBar.setVisibility(View.GONE);
            }
            // Calling show only when hidden avoids re-showing a dialog that is already visible.
            if (!activity.downloadDialog.isShowing()) {
                activity.downloadDialog.show();
            }
            activity.callApi.downloadAndInstallEsimProfile(serverUrl, matchingId, new DownloadCallback(activity));
        }
    }
}
