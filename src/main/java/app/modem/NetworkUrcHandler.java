/*
 * Logs each NETWORK_REG line and passes it to DeviceStatusHandler for the controller's application
 * context. It claims the line even when there is no controller to forward it to.
 */
package app.modem;

import android.util.Log;

import app.telephony.DeviceStatusHandler;
import com.cmcc.travelerdialer.manager.UsbDeviceController;

/**
 * Handles network registration URCs.
 */
public final class NetworkUrcHandler implements UrcHandler {

    public final UsbDeviceController usbDeviceController;

    public NetworkUrcHandler(UsbDeviceController usbDeviceController) {
        this.usbDeviceController = usbDeviceController;
    }

    @Override
    public boolean handle(String trimmedUrc) {
        if (!trimmedUrc.contains("NETWORK_REG")) {
            return false;
        }

        Log.d("NetworkUrcHandler", "NETWORK_REG: " + trimmedUrc);
        if (usbDeviceController != null) {
            DeviceStatusHandler.getInstance(usbDeviceController.getApplicationContext())
                    .onStatusUrc(usbDeviceController, trimmedUrc);
        }
        return true;
    }
}
