/*
 * Checks that CallApi.startCall stays refused after the licence server has run its authorization
 * steps and refused the call-control capability. The test waits for the server's register,
 * authorize and auth-result steps, and for both AT+CALLCONTROLAUTH start and end commands to reach
 * the modem. It then expects startCall to return -4008. The Flutter openMainCallActivity path
 * reports no error but opens no in-call screen. After a call is placed from the keypad, startCall
 * still returns -4008, and only one ATD dial command is ever sent.
 */
package com.cmcc.travelerdialer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cmcc.travelerdialer.service.SerialUsbService;
import com.cmcc.travelerdialer.ui.InCallActivity;
import com.cmcc.travelerdialer.ui.MainCallActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import host.FlutterHost;
import host.StartedApp;
import platform.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class CallApiStartCallTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void startCallStaysBehindTheCapabilityGateThatTheLicenceServerRefuses() {
        // The steps list is reached through the class, so it is cleared first; otherwise it would
        // keep steps recorded by another test in the same run.
        LicenceServer.steps.clear();
        FlutterHost host = app.start();
        List<String> at = host.modem.received;
        assertTrue(app.await(() -> LicenceServer.steps.contains("auth-result"), 10_000));
        assertEquals(List.of("register", "authorize", "auth-result"), LicenceServer.steps);
        assertTrue(at.stream().anyMatch(c -> c.startsWith("AT+CALLCONTROLAUTH=\"start\"")));
        assertTrue(at.stream().anyMatch(c -> c.startsWith("AT+CALLCONTROLAUTH=\"end\"")));
        CallApi api = CallApi.getInstance(host.activity);

        assertEquals(-4008, api.startCall("13912345678"));
        // The plug-in passes on -4007 alone: Flutter hears success, and no call starts.
        assertNull(app.call("openMainCallActivity", Map.of("phoneNumber", "13912345678")).errorCode);
        host.run(500);
        assertNull(host.activity(InCallActivity.class));

        // A call from the keypad runs; startCall still meets the gate before its -4009 check.
        app.call("openMainCallActivity", Map.of());
        assertTrue(app.await(() -> host.activity(MainCallActivity.class) != null, 2_000));
        for (String key : new String[] {"btn_dial_1", "btn_dial_0", "ll_dial_pad_call"}) host.press(key);
        assertTrue(app.await(() -> SerialUsbService.instance.getCurrentCall().state == 0, 5_000));
        assertEquals(-4008, api.startCall("13912345678"));
        host.run(500);
        // The one ATD is the keypad call; neither refused startCall reached the modem.
        assertEquals(1, at.stream().filter(c -> c.startsWith("ATD")).count());
    }
}
