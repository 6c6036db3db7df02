/*
 * Records each IMS_STATUS line with the service status tracker and forwards it to
 * DeviceStatusHandler. It then parses a numeric status and triggers a one-time local phone-number
 * query when that status is 1. Every IMS_STATUS line returns true, even when parsing fails.
 */
package app.modem;

import android.util.Log;

import app.telephony.DeviceStatusHandler;
import com.cmcc.travelerdialer.manager.ServiceStatusTracker;
import com.cmcc.travelerdialer.manager.UsbDeviceController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles IMS readiness changes and local phone-number lookup side effects.
 */
public final class ImsUrcHandler implements UrcHandler {

    /**
     * With two numbers the second one is used, so IMS_STATUS:0,1 gives status 1 and IMS_STATUS:1
     * also gives 1.
     */
    public static final Pattern IMS_STATUS_PATTERN =
            Pattern.compile("IMS_STATUS:(\\d+)(?:,\\s*(\\d+))?");

    public final ServiceStatusTracker serviceStatusTracker;
    public final UsbDeviceController usbDeviceController;

    public ImsUrcHandler(ServiceStatusTracker serviceStatusTracker,
                         UsbDeviceController usbDeviceController) {
        this.serviceStatusTracker = serviceStatusTracker;
        this.usbDeviceController = usbDeviceController;
    }

    @Override
    public boolean handle(String trimmedUrc) {
        if (!trimmedUrc.contains("IMS_STATUS")) {
            return false;
        }

        Log.d("ImsUrcHandler", "IMS_STATUS: " + trimmedUrc);
        if (serviceStatusTracker != null) {
            serviceStatusTracker.setServiceStatus(trimmedUrc);
        }
        if (usbDeviceController != null) {
            DeviceStatusHandler.getInstance(usbDeviceController.getApplicationContext())
                    .onStatusUrc(usbDeviceController, trimmedUrc);
        }
        // The status is still recorded without a controller, but no number query can run.
        if (usbDeviceController == null) {
            return true;
        }

        Matcher matcher = IMS_STATUS_PATTERN.matcher(trimmedUrc);
        if (!matcher.find()) {
            return true;
        }
        int status;
        try {
            String statusText = matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
            status = Integer.parseInt(statusText.trim());
        } catch (NumberFormatException ignored) {
            // Digits too long for an int overflow here, and the line is then treated as handled
            // with no query.
            return true;
        }
        if (status == 1) {
            usbDeviceController.queryLocalPhoneNumberOnceAfterIms();
        }
        return true;
    }
}
