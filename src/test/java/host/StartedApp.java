package host;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import usbmodem.UsbModem;

/**
 * The start, for tests of the jobs that run from it:
 * <pre>
 *   &#64;Rule public final StartedApp app = new StartedApp();
 *   ...
 *   app.start();   // the SDK started from the host, the modem plugged in and on IMS: status 3
 * </pre>
 * To give the modem a state of its own, call host(true), set host.modem's fields, then start() or attach().
 * Each test gets the app as a fresh process has it (the app's singletons outlive a Robolectric test in
 * static fields: they are cleared before and after it); after it the modem is unplugged and the services
 * that the app started are destroyed.
 */
public final class StartedApp extends ExternalResource {
    public static final String CHANNEL = "native_call_plugin";
    public static final String APP_ID = "test-app-id", ACCESS_KEY = "test-access-key";
    /** What the dialer asks the user for: its runtime permissions and the overlay switch. */
    public static final String[] PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING, Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE,
            Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.BLUETOOTH_CONNECT};
    /** The app's classes that keep process state in static fields. */
    private static final String[] SINGLETONS = {"com.cmcc.travelerdialer.api.CallApi",
            "com.cmcc.travelerdialer.service.SerialUsbService", "holder.SerialServiceHolder", "app.config.AppSettings",
            "app.modem.AtModemController", "app.telephony.AtCommandLog", "app.telephony.SdkUsageReporter",
            "app.telephony.TelephonyStateStore", "app.telephony.DeviceStatusHandler", "app.stk.ui.SimUnlockController",
            "app.stk.ui.StkController", "app.esim.EsimLpaHandler", "audio.usb.AudioController", "audio.usb.DeviceMonitor",
            "com.cmcc.travelerdialer.room.AppDatabase", "com.cmcc.travelerdialer.manager.UsbDeviceController",
            "com.cmcc.travelerdialer.manager.ServiceStatusTracker", "com.cmcc.travelerdialer.manager.BluetoothController",
            "com.cmcc.travelerdialer.manager.SMSController", "com.cmcc.travelerdialer.manager.SignalStrengthReader",
            "com.cmcc.travelerdialer.manager.FotaUpdateManager", "com.cmcc.travelerdialer.manager.BusinessSubscriptionClient",
            "com.cmcc.travelerdialer.manager.LocalBusinessStatusManager",
            "com.cmcc.travelerdialer.manager.UartLogCaptureController", "com.cmcc.travelerdialer.manager.CpLogCaptureController",
            "com.cmcc.travelerdialer.manager.IncomingSmsOverlayManager",
            "com.cmcc.travelerdialer.manager.InCallFloatingWindowManager", "com.cmcc.travelerdialer.ui.InCallActivity"};

    public FlutterHost host;

    @Override
    protected void before() throws Throwable {
        freshProcess();
    }

    @Override
    protected void after() {
        if (host != null) {
            UsbManager usb = (UsbManager) host.activity.getSystemService(Context.USB_SERVICE);
            if (usb.getDeviceList().containsValue(host.modem.device)) {
                host.modem.detach();
                host.run(300);
            }
            for (Service service : host.services.values()) service.onDestroy();
        }
        try {
            freshProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host example, its configuration with the SDK's credentials or without; nothing plugged in yet. */
    public FlutterHost host(boolean credentials) {
        Properties secrets = new Properties();
        if (credentials) {
            secrets.setProperty("TELEPHONY_APP_ID", APP_ID);
            secrets.setProperty("TELEPHONY_ACCESS_KEY", ACCESS_KEY);
        }
        host = new FlutterHost(secrets);
        return host;
    }

    /** The user grants what the dialer asks for and plugs the modem in; runs until modem init has run. */
    public void attach() {
        if (host == null) host(true);
        host.grant(PERMISSIONS);
        host.modem.attach(false);
        List<String> at = host.modem.received;
        assertTrue("modem init ran", await(() -> at.contains("AT+CEREG?")
                && at.lastIndexOf("AT+CIREG?") > at.indexOf("AT+CEREG?"), 10_000));
    }

    /** The start: attach(), then the modem registers on IMS; runs until the host hears status 3. */
    public FlutterHost start() {
        attach();
        host.modem.imsReady();
        assertTrue("status 3", await(() -> Integer.valueOf(3).equals(state()), 5_000));
        return host;
    }

    /** Runs the host (main thread and the system's part) until the condition holds; false after ms. */
    public boolean await(BooleanSupplier condition, long ms) {
        for (long waited = 0; waited < ms; waited += 10) {
            if (condition.getAsBoolean()) return true;
            host.run(10);
        }
        return condition.getAsBoolean();
    }

    /** The last service state that the host heard (onNativeCallStateChanged), or null. */
    public Integer state() {
        FlutterHost.Received r = host.last("onNativeCallStateChanged");
        return r == null ? null : (Integer) ((Map<?, ?>) r.arguments).get("state");
    }

    /** A method call on the call plug-in's channel, with its reply. */
    public FlutterHost.Reply call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments);
    }

    private static void freshProcess() throws ReflectiveOperationException {
        for (String name : SINGLETONS) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : (Object) 0);
            }
        }
    }
}
