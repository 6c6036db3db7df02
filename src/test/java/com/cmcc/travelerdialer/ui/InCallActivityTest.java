/*
 * Robolectric tests that run calls end to end through the in-call screen, the SerialUsbService and
 * a simulated USB modem whose received AT commands the tests check. Outgoing calls go through the
 * dial helper, which types the number on the keypad and waits for the modem to receive the dial
 * command. Incoming calls are started with modem.ring. The tests check the screen's status texts,
 * the timer, the ongoing notification, the wake lock, the ringtone, the voice path through
 * Robolectric's audio shadows and the floating window. After each call, log reads the Room row the
 * screen wrote, and events lists the onCallEvent messages the host received, in the order it
 * received them.
 */
package com.cmcc.travelerdialer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.widget.TextView;

import androidx.room.util.DBUtil;

import com.cmcc.travelerdialer.R;
import com.cmcc.travelerdialer.manager.InCallFloatingWindowManager;
import com.cmcc.travelerdialer.room.AppDatabase;
import com.cmcc.travelerdialer.service.SerialUsbService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import app.callnotify.CallNotifier;
import app.store.room.CallRecent;
import app.store.room.CallRecentDaoImpl;
import host.FlutterHost;
import host.StartedApp;
import usbmodem.UsbModem;

@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void outgoingCallFromTheKeypadConnectsAndIsLoggedWhenHungUp() throws Exception {
        FlutterHost host = app.start();
        // Together with the current time at the end, this brackets the timestamp of the logged
        // row.
        long before = System.currentTimeMillis();
        InCallActivity call = dial(host, "10086");
        TextView status = call.findViewById(R.id.tv_in_call_status);
        TextView timer = call.findViewById(R.id.tv_in_call_timer);

        // The status passes through "alerting". The timer reaching one second then shows the call
        // connected, and the status returns to the default text.
        assertTrue(app.await(() -> status.getText().toString().equals(call.getString(R.string.callStatusAlerting)), 3_000));
        assertTrue(app.await(() -> timer.getText().toString().equals("00:00:01"), 5_000));
        assertEquals(call.getString(R.string.callStatusDefault), status.getText().toString());
        NotificationManager notifications = call.getSystemService(NotificationManager.class);
        // The ongoing-call notification carries the elapsed time as its text, for example
        // "00:00:01".
        assertTrue(Arrays.stream(notifications.getActiveNotifications()).anyMatch(n -> n.getId() == CallNotifier.NOTIFICATION_ID
                && n.getNotification().extras.getCharSequence("android.text").toString().matches("00:00:0\\d")));
        // Covering the proximity sensor during a call leaves the latest wake lock held.
        host.proximity(true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.press("btn_in_call_hangup");

        // Hanging up sends ATH to the modem and finishes the screen.
        assertTrue(app.await(() -> host.modem.received.contains("ATH") && call.isFinishing(), 3_000));
        assertEquals(call.getString(R.string.callEnded), status.getText().toString());
        assertEquals(List.of("CALL_ON", "CALL_OFF"), events(host));
        CallRecent row = log(host).get(0);
        // Direction 0 marks an outgoing call in the log.
        assertEquals(0, row.callDirection);
        assertEquals("10086", row.phoneNumber);
        assertTrue(row.timestamp >= before && row.timestamp <= System.currentTimeMillis());
    }

    @Test
    public void dialErrorEndsTheCallOnTheScreen() {
        FlutterHost host = app.start();
        host.modem.cereg = 2; // searching: the modem refuses to dial
        InCallActivity call = dial(host, "10086");
        TextView status = call.findViewById(R.id.tv_in_call_status);

        assertTrue(app.await(call::isFinishing, 3_000));
        // The status text doubles as the failure message, so a failing run shows what the screen
        // actually said.
        assertTrue(status.getText().toString(), status.getText().toString().contains("CME Error 30"));
        assertEquals(List.of("CALL_ON", "CALL_OFF"), events(host));
    }

    @Test
    public void incomingCallRingsIsAnsweredAndCarriesTheVoiceBothWays() throws Exception {
        FlutterHost host = app.start();
        host.modem.ring("13912345678");
        assertTrue(app.await(() -> host.activity(InCallActivity.class) != null, 3_000));
        InCallActivity call = host.activity(InCallActivity.class);
        SerialUsbService service = SerialUsbService.instance;

        // On a ring, the service sends AT+CLCC to learn the caller's number that the screen shows.
        assertTrue(host.modem.received.contains("AT+CLCC"));
        assertEquals("13912345678", ((TextView) call.findViewById(R.id.tv_in_call_number)).getText().toString());
        assertEquals(call.getString(R.string.in_call_incoming),
                ((TextView) call.findViewById(R.id.tv_in_call_status)).getText().toString());
        assertTrue(service.ringToneController.mediaPlayer.isPlaying());
        host.press("btn_in_call_answer");
        assertTrue(app.await(() -> service.getCurrentCall().state == 0, 3_000));
        // Answering stops the ringtone and leaves no player behind.
        assertEquals(null, service.ringToneController.mediaPlayer);

        // The far end's voice reaches the AudioTrack; the microphone's goes out on the voice port.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        // The two 640-byte frames are filled with different values, so each direction's audio can
        // be told apart.
        byte[] farEnd = frame(0x11), microphone = frame(0x22);
        // The shadow microphone fills every read with the microphone frame and returns at most the
        // frame's length.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                System.arraycopy(microphone, 0, buffer, offset, Math.min(size, microphone.length));
                return Math.min(size, microphone.length);
            }
        });
        // Far-end audio arrives on the modem's voice port and must be written to an AudioTrack.
        host.modem.feed(UsbModem.PORT_VOICE, farEnd);
        assertTrue(app.await(() -> played.stream().anyMatch(d -> Arrays.equals(d, farEnd)), 2_000));
        byte[] sent = null;
        // Polls the voice port up to 100 times until a chunk equal to the microphone frame has
        // been taken.
        for (int i = 0; i < 100 && !Arrays.equals(sent, microphone); i++) sent = host.modem.takeSent(UsbModem.PORT_VOICE, 100);
        assertArrayEquals(microphone, sent);

        // Leaving the app during the call shows the floating in-call window.
        host.home();
        assertTrue(app.await(() -> InCallFloatingWindowManager.getInstance(call).isShowing(), 2_000));
        // Back to the call and away again before the window's hide has run: the window shows.
        host.activities.stream().filter(c -> c.get() == call).findFirst().get().restart().resume().pause().stop();
        // Advances the host by 100 and then checks that the window is still showing after the
        // quick return and exit.
        host.run(100);
        assertTrue(InCallFloatingWindowManager.getInstance(call).isShowing());
        host.modem.hangUpRemote();
        assertTrue(app.await(call::isFinishing, 3_000));
        // Direction 1 marks an answered incoming call.
        assertEquals(1, log(host).get(0).callDirection);
        assertTrue(app.await(() -> !InCallFloatingWindowManager.getInstance(call).isShowing(), 2_000));
    }

    @Test
    public void anAnsweredCallReopenedFromItsNotificationIsLoggedAsAnsweredFromItsStart() throws Exception {
        FlutterHost host = app.start();
        long before = System.currentTimeMillis();
        host.modem.ring("13912345678");
        assertTrue(app.await(() -> host.activity(InCallActivity.class) != null, 3_000));
        host.press("btn_in_call_answer");
        assertTrue(app.await(() -> SerialUsbService.instance.getCurrentCall().state == 0, 3_000));
        // The user leaves the screen with Back; it closes, and the call goes on.
        long left = System.currentTimeMillis();
        host.back();
        // Drives the closed in-call screen through to destruction while the call continues in the
        // service.
        host.activities.stream().filter(c -> c.get() instanceof InCallActivity).findFirst().get().pause().stop().destroy();
        NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
        // Sending the ongoing-call notification's content intent reopens the in-call screen.
        Arrays.stream(notifications.getActiveNotifications()).filter(n -> n.getId() == CallNotifier.NOTIFICATION_ID)
                .findFirst().get().getNotification().contentIntent.send();
        assertTrue(app.await(() -> host.activity(InCallActivity.class) != null, 2_000));
        host.modem.hangUpRemote();

        assertTrue(app.await(() -> host.activity(InCallActivity.class) == null, 3_000));
        CallRecent row = log(host).get(0);
        assertEquals(1, row.callDirection);
        assertTrue(row.timestamp >= before && row.timestamp < left);
    }

    @Test
    public void unansweredIncomingCallIsLoggedAsMissedAndRaisesTheBadge() throws Exception {
        FlutterHost host = app.start();
        host.modem.ring("13912345678");
        assertTrue(app.await(() -> host.activity(InCallActivity.class) != null, 3_000));
        InCallActivity call = host.activity(InCallActivity.class);
        host.modem.hangUpRemote();

        assertTrue(app.await(call::isFinishing, 3_000));
        CallRecent row = log(host).get(0);
        // An incoming call that ends before it is answered is logged with direction -1.
        assertEquals(-1, row.callDirection);
        assertEquals("13912345678", row.phoneNumber);
        assertTrue(app.await(() -> host.last("onBadgeCountChanged") != null
                && ((Map<?, ?>) host.last("onBadgeCountChanged").arguments).get("missedCallCount").equals(1), 2_000));
    }

    @Test
    public void inCallKeypadAndTranslationSendDtmf() {
        FlutterHost host = app.start();
        dial(host, "10086");
        assertTrue(app.await(() -> SerialUsbService.instance.getCurrentCall().state == 0, 5_000));
        host.press("btn_in_call_keypad");
        // key5 sends "AT+VTS=5" and key12 sends "AT+VTS=#". Pressing the keypad button a second
        // time closes the keypad before the translate button is pressed.
        host.press("key5");
        host.press("key12");
        host.press("btn_in_call_keypad");
        // Turning on translation sends "AT+VTS=1" and reports TRANSLATE_ON to the host.
        host.press("btn_in_call_translate");

        assertTrue(app.await(() -> host.modem.received.containsAll(List.of("AT+VTS=5", "AT+VTS=#", "AT+VTS=1")), 2_000));
        assertEquals(List.of("CALL_ON", "TRANSLATE_ON"), events(host));
    }

    /** The user opens the keypad from the host, types the number and presses call. */
    private InCallActivity dial(FlutterHost host, String number) {
        app.call("openMainCallActivity", Map.of());
        assertTrue(app.await(() -> host.activity(MainCallActivity.class) != null, 2_000));
        // Works only for characters that have a button id of the form btn_dial_<char>.
        for (char digit : number.toCharArray()) host.press("btn_dial_" + digit);
        host.press("ll_dial_pad_call");
        assertTrue(app.await(() -> host.activity(InCallActivity.class) != null, 2_000));
        // The modem receiving "ATD" followed by the number is the point at which the call has
        // really been placed.
        assertTrue(app.await(() -> host.modem.received.contains("ATD" + number), 2_000));
        return host.activity(InCallActivity.class);
    }

    private static byte[] frame(int value) {
        // 640 bytes is the frame length the voice tests use on both paths.
        byte[] frame = new byte[640];
        Arrays.fill(frame, (byte) value);
        return frame;
    }

    /**
     * Keeps only onCallEvent messages, in the order received, and reads each one's "event"
     * argument.
     */
    private List<String> events(FlutterHost host) {
        return host.received.stream().filter(r -> r.method.equals("onCallEvent"))
                .map(r -> (String) ((Map<?, ?>) r.arguments).get("event")).collect(java.util.stream.Collectors.toList());
    }

    /** The call log, newest first, once the screen has written its row. */
    private List<CallRecent> log(FlutterHost host) throws Exception {
        AppDatabase db = AppDatabase.getInstance(host.activity);
        // A one-element array lets the polling lambda store the rows it read.
        List<CallRecent>[] rows = new List[1];
        assertTrue(app.await(() -> {
            try {
                // Room by default refuses queries on the main thread, so the DAO runs on a
                // separate executor while the test thread blocks on the result.
                rows[0] = Executors.newSingleThreadExecutor().submit(() ->
                        DBUtil.performBlocking(db, true, false, CallRecentDaoImpl::getAll)).get();
            } catch (Exception e) {
                // Wraps the checked exception so that it can leave the lambda.
                throw new IllegalStateException(e);
            }
            // An empty log means the row is not written yet, so await polls again, for up to 2 s.
            return !rows[0].isEmpty();
        }, 2_000));
        return rows[0];
    }
}
