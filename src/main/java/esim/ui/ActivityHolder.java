/*
 * Wraps an EsimDownloadActivity as a ProfileItemListener; its body declares no methods of its own.
 */
package esim.ui;

import app.esim.list.ProfileItemListener;

import com.cmcc.travelerdialer.esim.EsimDownloadActivity;

public final class ActivityHolder implements ProfileItemListener {
    public final EsimDownloadActivity activity;

    public ActivityHolder(EsimDownloadActivity activity) {
        this.activity = activity;
    }
}
