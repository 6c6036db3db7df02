package app.simcard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cmcc.travelerdialer.simcard.StkInputActivity;

/**
* USB设备分离时自动关闭STK输入界面
*/
public final class StkUsbDetachReceiver extends BroadcastReceiver {
    /**
     * Held so the receiver can close this activity's dialog and finish it.
     */
    public final StkInputActivity activity;

    public StkUsbDetachReceiver(StkInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Calling equals on the constant makes a null action simply not match.
        if ("com.cmcc.pwsim.ACTION_USB_DEVICE_DETACHED_UI".equals(intent.getAction())) {
            Log.w("StkInputActivity", "USB detached, closing STK input UI");
            // Posted because dialog and activity changes must run on the UI thread.
            activity.runOnUiThread(() -> {
                // 关闭对话框
                if (activity.stkDialog != null) {
                    // Only dismissed when a dialog exists; the activity is finished either way.
                    activity.stkDialog.dismissDialog();
                }
                // 关闭Activity
                activity.finish();
            });
        }
    }
}
