package app.telephony;

import android.content.Context;
import android.util.Log;

import com.cmcc.travelerdialer.manager.UsbDeviceController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records the SIM and network readiness that the modem's status URCs report ("IMS_STATUS:a[,b]"
 * from +CIREG/+CIREGU, "NETWORK_REG:..." from +CEREG) in TelephonyStateStore. The flags belong to
 * the AT session: UsbDeviceController clears them when a session starts or the device goes, so a
 * URC is recorded only while the controller reports the device READY.
 */
public final class DeviceStatusHandler {
    private static final String TAG = "DeviceStatusHandler";

    /** The second number wins when present, as in ServiceStatusTracker. */
    private static final Pattern IMS_STATUS_PATTERN =
            Pattern.compile("IMS_STATUS:(\\d+)(?:,\\s*(\\d+))?");
    /** "n,stat,..." (reply to CEREG?) or "stat[,\"tac\",...]" (the unsolicited form). */
    private static final Pattern NETWORK_REG_PATTERN =
            Pattern.compile("NETWORK_REG:\\s*(\\d+)(?:\\s*,\\s*(\\d+)(?!\\w))?");

    private static volatile DeviceStatusHandler instance;

    private final Context context;

    private DeviceStatusHandler(Context context) {
        this.context = context;
    }

    /**
     * The first context is kept.
     */
    public static DeviceStatusHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceStatusHandler.class) {
                if (instance == null) {
                    instance = new DeviceStatusHandler(context);
                }
            }
        }
        return instance;
    }

    /**
     * IMS ready (status 1) means both the SIM and the network are ready; IMS not ready leaves the
     * flags as they are. A registration of 1 (home) or 5 (roaming) makes both ready, any other
     * registration state clears netReady.
     */
    public void onStatusUrc(UsbDeviceController controller, String urc) {
        if (urc == null || context == null) {
            return;
        }
        if (controller == null || !controller.isUsbReady()) {
            Log.d(TAG, "device not ready, status ignored: " + urc);
            return;
        }
        Boolean simReady = null;
        Boolean netReady = null;
        Matcher ims = IMS_STATUS_PATTERN.matcher(urc);
        Matcher reg = NETWORK_REG_PATTERN.matcher(urc);
        try {
            if (ims.find()) {
                String status = ims.group(2) != null ? ims.group(2) : ims.group(1);
                if (Integer.parseInt(status) == 1) {
                    simReady = true;
                    netReady = true;
                }
            } else if (reg.find()) {
                int stat = Integer.parseInt(reg.group(2) != null ? reg.group(2) : reg.group(1));
                netReady = stat == 1 || stat == 5;
                if (netReady) {
                    simReady = true;
                }
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "unreadable status: " + urc);
            return;
        }
        if (simReady == null && netReady == null) {
            return;
        }
        TelephonyStateStore store = TelephonyStateStore.of(context);
        synchronized (store.lock) {
            if (simReady != null) {
                store.simReady = simReady;
            }
            if (netReady != null) {
                store.netReady = netReady;
            }
            store.persist();
            Log.d(TAG, urc + " -> simReady=" + store.simReady + ", netReady=" + store.netReady);
        }
    }
}
