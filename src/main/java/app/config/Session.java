package app.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cmcc.travelerdialer.manager.UsbDeviceController;

/**
 * The shutdown receiver of the device session. SerialUsbService registers one for all its
 * instances (AppSettings.session, counted in AppSettings.counter). On power-off it clears the
 * capability auth state and persists it at once, so nothing of this session outlives the shutdown.
 */
public final class Session extends BroadcastReceiver {
    private static final String TAG = "ShutdownCapabilityWatcher:CMCC_DEVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SHUTDOWN.equals(action)
                || "android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
            Log.d(TAG, action + ", clearing capability auth state of this session");
            UsbDeviceController.getInstance(context.getApplicationContext()).clearCapabilityState(true);
        }
    }
}
