/*
 * Handles unsolicited modem responses. Only those that contain the PROFILE INFO marker are parsed;
 * the rest are just logged. The parsed profiles replace both the map keyed by ICCID and the list
 * shown by the adapter, and then the empty state is updated.
 */
package esim.ui;

import app.modem.ProfileInfo;
import app.modem.UrcListener;
import app.profile.ProfileParser;

import android.util.Log;

import com.cmcc.travelerdialer.esim.EsimDownloadActivity;

import java.util.List;

public final class UrcResponseHandler implements UrcListener {
    public final EsimDownloadActivity activity;

    public UrcResponseHandler(EsimDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUrcReceived(String response) {
        Log.d("EsimDownloadActivity:ACME_DEVICE", "URC Command Response: " + response);
        if (response.contains("PROFILE INFO:")) {
            // Checked before parsing to skip work for an activity that is closing.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return; // Activity 正在结束或已销毁时忽略回调
            }
            List<ProfileInfo> profiles = ProfileParser.parseProfiles(response);
            // An empty parse result leaves the current list and map as they are.
            if (!profiles.isEmpty()) {
                activity.runOnUiThread(() -> {
                    // Checked again because the activity can end between posting and running.
                    if (!activity.isActivityAlive()) {
                        return;
                    }
                    // 更新Profile Map
                    activity.profilesByIccid.clear();
                    for (ProfileInfo profile : profiles) {
                        // If an ICCID repeats, the map keeps the last entry, while the list keeps
                        // all of them.
                        activity.profilesByIccid.put(profile.iccid, profile);
                    }

                    // 更新显示列表
                    activity.profiles.clear();
                    activity.profiles.addAll(profiles);
                    activity.profileAdapter.setProfiles(activity.profiles);
                    activity.updateEmptyState();

                    Log.d("EsimDownloadActivity:ACME_DEVICE", "Profile Info: " + profiles.size() + " profiles stored in map");
                });
            }
        }
    }
}
