/*
 * Finishes the PIN screen when the USB detach action arrives, through the activity's own
 * onUsbDetached.
 */
package app.simcard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cmcc.travelerdialer.simcard.PinInputActivity;

/**
* USB设备分离广播接收器
*/
public final class PinUsbDetachReceiver extends BroadcastReceiver {
    public final PinInputActivity activity;

    public PinUsbDetachReceiver(PinInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action, or any other action, is ignored.
        if (action != null && action.equals("com.cmcc.pwsim.ACTION_USB_DEVICE_DETACHED_UI")) {
            Log.w("PinInputActivity", "USB device detached - closing PIN dialog and finishing activity");
            // Posted to the UI thread, because onUsbDetached works on the activity's UI.
            activity.runOnUiThread(() -> activity.onUsbDetached());
        }
    }
}
