/*
 * Clears USB capability authorization state once per device boot, so authorization from the
 * previous session doesn't carry over; other broadcasts and null inputs are ignored.
 */
package com.cmcc.travelerdialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cmcc.travelerdialer.manager.UsbDeviceController;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompletedReceiver:CMCC_DEVICE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "BOOT_COMPLETED, clearing capability auth state from previous session");
            UsbDeviceController usbDeviceController =
                    UsbDeviceController.getInstance(context.getApplicationContext());
            usbDeviceController.clearCapabilityState(true);
        }
    }
}
