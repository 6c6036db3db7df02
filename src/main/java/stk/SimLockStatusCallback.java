package stk;

import android.widget.Toast;

import com.cmcc.test.SimLockTestActivity;
import com.cmcc.travelerdialer.api.CallApi;

/**
 * Shows SimLockTestActivity's lock-status answer: the switch is set to the SIM lock state while
 * switchInProgress holds (its earlier value is put back after), so setting it sends no
 * enable/disable request; an error is shown as a toast.
 */
public final class SimLockStatusCallback implements CallApi.SimLockStatusCallback {
    public final SimLockTestActivity activity;

    public SimLockStatusCallback(SimLockTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSimLockStatus(String status, boolean isLocked) {
        activity.runOnUiThread(() -> {
            boolean requestPending = activity.switchInProgress;
            activity.switchInProgress = true;
            activity.lockSwitch.setChecked(isLocked);
            activity.switchInProgress = requestPending;
        });
    }

    @Override
    public void onSimLockStatusError(String errorMessage) {
        activity.runOnUiThread(() ->
                Toast.makeText(activity, "查询PIN锁状态失败: " + errorMessage, Toast.LENGTH_SHORT).show());
    }
}
