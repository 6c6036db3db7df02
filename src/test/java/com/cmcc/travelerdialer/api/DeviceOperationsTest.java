/*
 * Drives the device operations that CallApi and the Flutter bridge expose against the modem in
 * host.modem, a business platform and Android shadows, each test starting the app through the
 * StartedApp rule. It covers firmware and app image updates, signal strength reads, the local
 * phone number and its subscription query, call setting switches, the AT console, log port capture
 * and Bluetooth permission handling. Several tests first call started(), which waits for
 * AT+APPIMGVER=2 and runs the host a little longer, so their own commands do not overlap that
 * start-up query.
 */
package com.cmcc.travelerdialer.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.cmcc.test.AtTestActivity;
import com.cmcc.travelerdialer.manager.BluetoothController;
import com.cmcc.travelerdialer.manager.LocalBusinessKeys;
import com.cmcc.travelerdialer.manager.LocalBusinessStatusManager;
import com.cmcc.travelerdialer.manager.UsbDeviceController;
import com.cmcc.travelerdialer.ui.BluetoothPermissionActivity;
import com.cmcc.travelerdialer.ui.CallSettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import host.FlutterHost;
import host.StartedApp;
import platform.BusinessPlatform;
import usbmodem.UsbModem;
import res.ViewIds;
import com.cmcc.travelerdialer.R;

/** The device operations from the start, against the modem stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOperationsTest {
    /**
     * app.await returns whether its condition came true before the given number of milliseconds
     * passed, so every wait is wrapped in assertTrue.
     */
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void aFirmwareUpdateReachesTheModemWholeAndASecondOneIsRefusedMeanwhile() throws Exception {
        FlutterHost host = started();
        // The file holds 6000 random bytes, and fileLength matches it exactly, so the modem is
        // told AT+UPDATE=6000.
        byte[] image = image(host, "fw.bin", 6000);
        Map<String, Object> args = Map.of("filePath", host.activity.getFilesDir() + "/fw.bin", "fileLength", 6000);

        // The first call starts the transfer. The second, sent while the first runs, still returns
        // no error code to Flutter; its refusal comes back through onFotaFailure instead.
        assertNull(app.call("performFotaUpdate", args).errorCode);
        assertTrue(app.await(() -> host.modem.received.contains("AT+UPDATE=6000"), 2_000));
        assertNull(app.call("performFotaUpdate", args).errorCode);
        assertTrue(app.await(() -> host.last("onFotaFailure") != null, 1_000));
        assertEquals(Map.of("error", "Already in updating process"), host.last("onFotaFailure").arguments);

        // The first update still finishes. Progress ends at 100 and the modem holds exactly the
        // written bytes. Only one AT+UPDATE was ever sent, so the refused request sent nothing.
        assertTrue(app.await(() -> host.last("onFotaSuccess") != null, 5_000));
        assertEquals(Map.of("progress", 100), host.last("onFotaProgress").arguments);
        assertArrayEquals(image, host.modem.ops.images.get(0));
        assertEquals(1, host.modem.received.stream().filter(c -> c.startsWith("AT+UPDATE")).count());
    }

    @Test
    public void anAppImageShorterThanAnnouncedIsRefusedByTheModem() throws Exception {
        FlutterHost host = started();
        // The file has 5000 bytes but the call announces 5001, and the modem answers the
        // AT+GTAPPOTA=5001,2 announcement with an error.
        image(host, "app.bin", 5000);

        assertNull(app.call("performFotaAppUpdate",
                Map.of("filePath", host.activity.getFilesDir() + "/app.bin", "fileLength", 5001, "type", 2)).errorCode);

        assertTrue(app.await(() -> host.last("onFotaFailure") != null, 5_000));
        assertTrue(host.modem.received.contains("AT+GTAPPOTA=5001,2"));
        // The failure text wraps the modem's error, and no image reaches the modem. The dialog
        // left showing carries the fota_dialog_title string in its message view.
        assertEquals(Map.of("error", "Failed to send GTAPPOTA: Generic error"), host.last("onFotaFailure").arguments);
        assertNull(host.last("onFotaSuccess"));
        assertTrue(host.modem.ops.images.isEmpty());
        assertEquals(host.activity.getString(R.string.fota_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogMessage)).getText().toString());
    }

    @Test
    public void theSignalLevelComesFromCsqAndAQueryKeepsItsOwnTimeOut() {
        FlutterHost host = started();
        CallApi api = CallApi.getInstance(host.activity);
        List<SignalStrengthInfo> got = new ArrayList<>();
        // An rssi of 9 is expected to give LEVEL_WEAK, and 20 below to give LEVEL_STRONG. The
        // latest reading is also kept for getLastSignalStrength.
        host.modem.rssi = 9;
        api.querySignalStrength(got::add);
        assertTrue(app.await(() -> got.size() == 1, 3_000));
        assertEquals(SignalStrengthInfo.LEVEL_WEAK, got.get(0).getLevel());
        assertEquals(9, api.getLastSignalStrength().getRssi());

        host.modem.rssi = 20; // the monitor reads 8 s after its start, then each minute until stopped
        api.startSignalStrengthMonitor(got::add);
        // Idling the main looper for 8 s fires the monitor's first read, which arrives as the
        // second callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(app.await(() -> got.size() == 2, 3_000));
        assertEquals(SignalStrengthInfo.LEVEL_STRONG, got.get(1).getLevel());
        // After the stop, 60 more seconds of idle time would cover the next periodic read, so a
        // count still at 2 shows the monitor no longer runs.
        api.stopSignalStrengthMonitor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.run(300);
        assertEquals(2, got.size());

        // With AT+CSQ swallowed, the 1000 ms query ends through its own time-out and reports
        // CSQtimeout as the error message instead of a level.
        host.modem.handlers.put("+CSQ", (m, n, a) -> { }); // the modem no longer answers AT+CSQ
        api.querySignalStrength(1000, got::add);
        assertTrue(app.await(() -> got.size() == 3, 3_000));
        assertEquals("CSQtimeout", got.get(2).getErrorMessage());
    }

    @Test
    public void theModemsNumberFromUrdlIsKeptAndItsSubscriptionAsked() {
        // The platform is told before the start that this number has INTERPRET subscribed, so the
        // query the app sends after reading the number finds it.
        BusinessPlatform.subscribe("13800138000", LocalBusinessKeys.INTERPRET, true);
        // The host is built without starting, so the modem's number can be set before app.start().
        FlutterHost host = app.host(true);
        host.modem.localNumber = "13800138000";
        app.start();
        SharedPreferences prefs = host.activity.getSharedPreferences("device_controller_prefs", Context.MODE_PRIVATE);

        // The number from the modem is saved under local_phone_number in device_controller_prefs.
        // The subscription flag follows from the platform query.
        assertTrue(app.await(() -> "13800138000".equals(prefs.getString("local_phone_number", null)), 3_000));
        assertTrue(app.await(() -> LocalBusinessStatusManager.getInstance(host.activity).isInterpretSubscribed(), 3_000));
        assertTrue(asked("13800138000"));
        assertEquals("13800138000", CallApi.getInstance(host.activity).getLocalPhoneNumber());
        // Once the modem has supplied a number, setLocalPhoneNumber from Flutter returns false.
        assertEquals(false, app.call("setLocalPhoneNumber", Map.of("phoneNumber", "13912345678")).value);

        // A boot broadcast clears the capability-resolved flag but leaves the saved number as it
        // was.
        host.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // the next session asks again
        host.run(100);
        assertFalse(UsbDeviceController.getInstance(host.activity).isLocalPhoneCapabilityResolved());
        assertEquals("13800138000", CallApi.getInstance(host.activity).getLocalPhoneNumber());
    }

    @Test
    public void theHostsNumberIsTakenOnlyWhenItIsAChinaMobileNumber() {
        FlutterHost host = app.host(true);
        // With no number from the modem, capability resolution still completes and leaves the host
        // free to supply one.
        host.modem.localNumber = ""; // the network gives the modem no number
        app.start();
        assertTrue(app.await(() -> UsbDeviceController.getInstance(host.activity).isLocalPhoneCapabilityResolved(), 3_000));

        // The fixed-line number is refused and nothing is stored. The 139 number is accepted with
        // its spaces dropped and +86 added, then sent in a subscription query.
        assertEquals(false, app.call("setLocalPhoneNumber", Map.of("phoneNumber", "010 6552 8888")).value);
        assertEquals("", CallApi.getInstance(host.activity).getLocalPhoneNumber());
        assertEquals(true, app.call("setLocalPhoneNumber", Map.of("phoneNumber", "139 1234 5678")).value);
        assertEquals("+8613912345678", CallApi.getInstance(host.activity).getLocalPhoneNumber());
        assertTrue(app.await(() -> asked("+8613912345678"), 3_000));
    }

    @Test
    public void theCallSettingSwitchesAreKept() {
        FlutterHost host = app.start();
        // These preferences hold the switch states. On first open, local interpret is shown on and
        // secure call off.
        SharedPreferences prefs = host.activity.getSharedPreferences("unisoc_prefs", Context.MODE_PRIVATE);
        assertNull(app.call("openCallSettingActivity", null).errorCode);
        assertTrue(app.await(() -> host.activity(CallSettingActivity.class) != null, 2_000));
        Switch interpret = (Switch) host.shown("switch_local_forward"), secure = (Switch) host.shown("switch_secure_call");
        assertTrue(interpret.isChecked());
        assertFalse(secure.isChecked());

        // Each press flips its switch and writes the new value at once. Turning secure call on
        // also shows the secure_call_enabled toast.
        host.press("switch_local_forward");
        host.press("switch_secure_call");

        assertFalse(prefs.getBoolean("local_call_interpret", true));
        assertTrue(prefs.getBoolean("secure_call_enabled", false));
        assertEquals(host.activity.getString(R.string.secure_call_enabled), ShadowToast.getTextOfLatestToast());
        // Finishing and reopening the screen checks that the switches are read back from
        // preferences rather than kept in the old views.
        host.activity(CallSettingActivity.class).finish();
        app.call("openCallSettingActivity", null);
        assertTrue(app.await(() -> host.activity(CallSettingActivity.class) != null, 2_000));
        assertFalse(((Switch) host.shown("switch_local_forward")).isChecked());
        assertTrue(((Switch) host.shown("switch_secure_call")).isChecked());
    }

    @Test
    public void theAtConsoleSendsTypedCommandsAndShowsTheAnswers() {
        FlutterHost host = started();
        // startTestActivity with "at" returns 1 and opens the AT console screen.
        assertEquals(1, CallApi.getInstance(host.activity).startTestActivity("at"));
        assertTrue(app.await(() -> host.activity(AtTestActivity.class) != null, 2_000));
        TextView log = (TextView) host.shown("tv_log");

        // The typed text is sent with the AT prefix added, and each answer is appended to tv_log
        // after the marker the assertion looks for. The btn_cgmm shortcut sends AT+CGMM.
        host.type("et_command", "+CGMR");
        host.press("btn_send");
        assertTrue(app.await(() -> log.getText().toString().contains("<<< 接收: MC661.V1.0.0"), 3_000));
        host.press("btn_cgmm");
        assertTrue(app.await(() -> log.getText().toString().contains("<<< 接收: MC661"), 3_000));
        host.type("et_command", "+CSCA=\"+8613800100500\"");
        host.press("btn_send");
        assertTrue(app.await(() -> host.modem.received.contains("AT+CSCA=\"+8613800100500\""), 2_000));
        assertTrue(host.modem.received.containsAll(List.of("AT+CGMR", "AT+CGMM")));

        host.press("btn_deploy"); // a new key pair; its public half goes to the modem
        // The deploy run reads the key from the modem and writes a key to it. It logs the public
        // key as hex, which must equal the key the modem recorded as deployed.
        assertTrue(app.await(() -> log.getText().toString().contains("=== CALLCONTROLDEPLOY 结束 ==="), 4_000));
        assertTrue(host.modem.received.contains("AT+CALLCONTROLDEPLOY=\"readkey\""));
        assertTrue(log.getText().toString().contains("公钥(hex, X||Y): " + host.modem.ops.deployedKey + "\n"));
        assertTrue(log.getText().toString().contains("<<< 结果[writekey]: OK"));
    }

    @Test
    public void theLogPortsAreWrittenToFiles() throws Exception {
        FlutterHost host = app.start();
        // Bytes fed to the UART and CP log ports must land unchanged in a single file under
        // uart_log or cp_log in the external files directory.
        host.modem.feed(UsbModem.PORT_UART_LOG, "uart: boot ok\n".getBytes(StandardCharsets.US_ASCII));
        host.modem.feed(UsbModem.PORT_CP_LOG, new byte[] {0x7E, 0x01, 0x02, 0x7E});

        assertTrue(app.await(() -> Arrays.equals("uart: boot ok\n".getBytes(StandardCharsets.US_ASCII), logFile(host, "uart_log")), 2_000));
        assertTrue(app.await(() -> Arrays.equals(new byte[] {0x7E, 0x01, 0x02, 0x7E}, logFile(host, "cp_log")), 2_000));
    }

    @Test
    public void withoutBluetoothConnectTheServiceAsksAndLooksUpTheHeadsetOnceGranted() {
        // A headset proxy with one connected device is set on the adapter before any permission is
        // asked, so the lookup that follows the grant can find the headset.
        FlutterHost host = app.host(true);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Travel Headset");
        BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(proxy).addConnectedDevice(headset);
        BluetoothAdapter adapter = host.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
        CallApi api = CallApi.getInstance(host.activity);
        assertFalse(api.checkAllPermissionsGranted());
        assertEquals("通知", api.getDeniedPermissionDisplayNames()[0]);
        // requestDeniedPermissions returns 1, and the test grants exactly the permissions it asked
        // for. That is enough for checkAllPermissionsGranted to turn true.
        assertEquals(1, api.requestDeniedPermissions(host.activity));
        host.grant(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(api.checkAllPermissionsGranted());

        // Granting sets off a separate screen that asks only for BLUETOOTH_CONNECT. Answering yes
        // finishes that screen, and the headset name is then read from the proxy.
        assertTrue(app.await(() -> host.activity(BluetoothPermissionActivity.class) != null, 2_000));
        BluetoothPermissionActivity screen = host.activity(BluetoothPermissionActivity.class);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        host.answerPermissions(true);

        assertTrue(screen.isFinishing());
        assertEquals("Travel Headset", BluetoothController.getInstance(host.activity).getConnectedHeadsetName());
    }

    /** The start, and the device-info query that status 3 sets off, over (the modem takes one thing at a time). */
    private FlutterHost started() {
        FlutterHost host = app.start();
        assertTrue(app.await(() -> host.modem.received.contains("AT+APPIMGVER=2"), 3_000));
        // The extra 200 ms lets the modem finish answering the device-info query before the caller
        // sends its own command.
        host.run(200);
        return host;
    }

    /**
     * Returns the bytes of the only file in the named folder. It returns null when the folder is
     * missing, holds other than one file, or cannot be read, so await keeps waiting.
     */
    private static byte[] logFile(FlutterHost host, String name) {
        File[] files = new File(host.activity.getExternalFilesDir(null), name).listFiles();
        try {
            return files == null || files.length != 1 ? null : Files.readAllBytes(files[0].toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static boolean asked(String number) {
        // optString gives an empty string when phone_number is absent, so a query without the
        // field never matches a non-empty number.
        return BusinessPlatform.queries.stream().anyMatch(q -> number.equals(q.optString("phone_number")));
    }

    /**
     * The Random is seeded with the size, so the same image is written on every run. The bytes are
     * returned for comparing against what the modem received.
     */
    private static byte[] image(FlutterHost host, String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(new File(host.activity.getFilesDir(), name).toPath(), bytes);
        return bytes;
    }
}
