/*
 * Robolectric tests that drive the plug-in through a JUnit rule which each test uses to get a
 * host, either built (app.host) or built and started (app.start). Plug-in methods are invoked with
 * app.call, whose result carries an errorCode that is null on success. Effects that happen later
 * are polled with app.await, which returns false if its condition still fails when the limit in
 * milliseconds runs out. The host's modem records every AT command it receives, can be given
 * identities before start and can be detached. The host also keeps the messages sent back to it
 * (last gives the newest of a name) and the screens that were started.
 */
package w2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cmcc.travelerdialer.simcard.PinInputActivity;
import com.cmcc.travelerdialer.simcard.PukInputActivity;
import com.cmcc.travelerdialer.simcard.StkInputActivity;
import com.cmcc.travelerdialer.ui.MainCallActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import app.stk.ui.SimUnlockController;
import host.FlutterHost;
import host.StartedApp;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class NativeCallPluginTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void startsFromTheHostToImsReadyAndOpensTheKeypadReadyToCall() {
        FlutterHost host = app.start();
        List<String> at = host.modem.received;
        // The SIM PIN status query (AT+CPIN?) must appear in the received commands before the EPS
        // registration query (AT+CEREG?).
        assertTrue(at.indexOf("AT+CPIN?") < at.indexOf("AT+CEREG?"));

        assertNull(app.call("openMainCallActivity", Map.of()).errorCode);
        // The screen opens after the call returns, so the test waits up to 2 s for it instead of
        // checking at once.
        assertTrue(app.await(() -> host.activity(MainCallActivity.class) != null, 2_000));
        // An enabled call button on the dial pad is what this test takes as ready to call.
        assertTrue(host.activity(MainCallActivity.class).findViewById(ViewIds.ll_dial_pad_call).isEnabled());
    }

    @Test
    public void getDeviceInfoAnswersWithTheModemsIdentities() {
        FlutterHost host = app.host(true);
        // The identities are set before app.start so that they are already on the modem when the
        // plug-in starts and queries it.
        host.modem.imei = "861234567890123";
        host.modem.imsi = "460019876543210";
        host.modem.firmware = "MC661.V2.3.4";
        host.modem.brand = "Brand-B";
        host.modem.model = "Model-M";
        app.start();
        // Status 3 sets off a query of the plug-in's own: let it end first.
        assertTrue(app.await(() -> host.modem.received.contains("AT+APPIMGVER=2"), 3_000));
        host.run(100);
        // Clearing the replies here means the onDeviceInfoReceived found below can only be the
        // answer to this getDeviceInfo call.
        host.received.clear();

        assertNull(app.call("getDeviceInfo", null).errorCode);
        assertTrue(app.await(() -> host.last("onDeviceInfoReceived") != null, 3_000));
        Map<?, ?> info = (Map<?, ?>) host.last("onDeviceInfoReceived").arguments;
        assertEquals("861234567890123", info.get("imei"));
        assertEquals("460019876543210", info.get("imsi"));
        // The modem's firmware string comes back under the key hardwareVersion, not under a
        // firmware key.
        assertEquals("MC661.V2.3.4", info.get("hardwareVersion"));
        assertEquals("Brand-B", info.get("brand"));
        assertEquals("Model-M", info.get("model"));
    }

    @Test
    public void withoutTheCredentialsInTheMetaDataTheSdkIsNotReady() {
        FlutterHost host = app.host(false);

        // This host was built with host(false) and never started, and both calls are refused at
        // once with NOT_READY.
        assertEquals("NOT_READY", app.call("getDeviceInfo", null).errorCode);
        assertEquals("NOT_READY", app.call("openMainCallActivity", Map.of()).errorCode);
        host.run(400);
        // Even after 400 ms, no service has been started.
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void detachTellsTheHostAndClosesThePinPukAndStkScreens() {
        FlutterHost host = app.start();
        // The PIN, PUK and STK input screens are all opened, so detach is checked against three
        // screens at once.
        SimUnlockController.getInstance().launchUnlockActivity(SimUnlockController.SIM_STATE_LOCKED);
        SimUnlockController.getInstance().launchUnlockActivity(SimUnlockController.SIM_STATE_PUK);
        host.activity.startActivity(new Intent(host.activity, StkInputActivity.class).putExtra("stk_mode", "get_input"));
        host.run(200);
        // The screens are captured before the detach because afterwards they are finishing.
        Activity[] screens = {host.activity(PinInputActivity.class), host.activity(PukInputActivity.class),
                host.activity(StkInputActivity.class)};

        host.modem.detach();

        // After the detach, the plug-in's state must reach -1 within 2 s.
        assertTrue(app.await(() -> Integer.valueOf(-1).equals(app.state()), 2_000));
        host.run(100);
        // The screen's class name is the assertion message, so a failure names the screen that
        // stayed open.
        for (Activity screen : screens) assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        assertFalse(com.cmcc.travelerdialer.manager.UsbDeviceController.getInstance(host.activity).isUsbReady());
    }
}
