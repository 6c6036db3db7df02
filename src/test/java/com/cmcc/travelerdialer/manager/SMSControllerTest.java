/*
 * Tests SMS sending and receiving through CallApi and a modem that records submitted messages and
 * can deliver incoming ones. Sending covers a short mixed-script text and a longer text split into
 * three concatenated parts. Receiving covers a single message with a copy-code card, a
 * concatenated message delivered out of order, a short sender number, and one notification per
 * sender, each opening that sender's conversation. The rows helper reads a stored conversation
 * from the Room database the way the screens observe it.
 */
package com.cmcc.travelerdialer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.room.AppDatabase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.store.room.SmsEntity;
import host.FlutterHost;
import host.StartedApp;
import usbmodem.ModemSms;

@RunWith(RobolectricTestRunner.class)
public class SMSControllerTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void sendsOnePartAndALongTextAsUcs2PdusThatTheModemReads() {
        FlutterHost host = app.start();
        ModemSms modem = ModemSms.of(host.modem);
        CallApi api = CallApi.getInstance(host.activity);
        // This is 20 characters repeated 8 times, 160 characters in all.
        String longText = "Meet me at gate 12. ".repeat(8);

        // sendSms returns 1 for each accepted send. The first text goes out as one part and the
        // second as three, four submitted messages in all.
        assertEquals(1, api.sendSms("13800138000", "你好, see you at 8"));
        assertTrue(app.await(() -> modem.sent.size() == 1, 3_000));
        assertEquals(1, api.sendSms("+86 139 0013 9000", longText));
        assertTrue(app.await(() -> modem.sent.size() == 4, 5_000));

        ModemSms.Submitted one = modem.sent.get(0);
        // The number is stored in +86 form, and dcs 8 is the UCS2 data coding.
        assertEquals(List.of("+8613800138000", "你好, see you at 8", 8, 1), List.of(one.number, one.text, one.dcs, one.total));
        StringBuilder joined = new StringBuilder();
        for (int part = 1; part <= 3; part++) {
            ModemSms.Submitted s = modem.sent.get(part);
            // All three parts share the reference of the first part and are numbered 1 to 3. In
            // UCS2 the 160 characters split as 67, 67 and 26, and joined they give back the
            // original text.
            assertEquals(List.of("+8613900139000", modem.sent.get(1).ref, 3, part), List.of(s.number, s.ref, s.total, s.part));
            joined.append(s.text);
        }
        assertEquals(67, modem.sent.get(1).text.length());
        assertEquals(longText, joined.toString());
        // Stored as CallApi writes it: outgoing, with the send status it never updates.
        SmsEntity stored = rows(app, "+8613900139000").get(0);
        assertEquals(List.of(false, longText, -1), List.of(stored.isReceived, stored.content, stored.sendStatus));
    }

    @Test
    public void receivesASingleMessageAndAConcatenatedOneOutOfOrder() {
        FlutterHost host = app.start();
        ModemSms modem = ModemSms.of(host.modem);
        String code = "Your verification code is 482913, valid for 5 minutes.";
        String longText = "The train to the airport leaves from platform 4 at 9:40. ".repeat(3);

        // The single message reaches Flutter through onSMSMessageReceived. It also raises a card
        // over the screen whose Copy code button copies only the digits 482913.
        modem.deliver("+8613912345678", null, code);
        assertTrue(app.await(() -> host.last("onSMSMessageReceived") != null, 3_000));
        assertEquals(Map.of("sender", "+8613912345678", "content", code), sms(host));
        // The card over the screen: its copy button puts the code on the clipboard.
        assertTrue(app.await(() -> copyButton(host) != null, 1_000));
        copyButton(host).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("482913", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The long text is delivered as a concatenated message out of order. It must reach Flutter
        // reassembled, and the unread count becomes 2.
        modem.deliver("+8613700000001", "+8613800200500", longText, 3, 1, 2);
        assertTrue(app.await(() -> longText.equals(sms(host).get("content")), 3_000));
        assertEquals("+8613700000001", sms(host).get("sender"));
        assertTrue(app.await(() -> host.last("onBadgeCountChanged") != null
                && ((Map<?, ?>) host.last("onBadgeCountChanged").arguments).get("unreadSmsCount").equals(2), 3_000));
        List<String> posted = new ArrayList<>();
        // Each sender gets its own notification on sms_channel_high_v2, titled with the sender's
        // number. Sorting makes the order of posting irrelevant.
        for (Notification n : org.robolectric.Shadows.shadowOf((NotificationManager)
                host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.getChannelId().equals("sms_channel_high_v2")) posted.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        posted.sort(null);
        assertEquals(List.of("+8613700000001", "+8613912345678"), posted);
    }

    @Test
    public void receivesAShortMessageFromAShortNumber() {
        FlutterHost host = app.start();
        // Empty service centre, sender 10086, "OK" in UCS2: a PDU of 20 bytes.
        ModemSms.of(host.modem).deliver("10086", null, "OK");
        assertTrue(app.await(() -> host.last("onSMSMessageReceived") != null, 3_000));
        assertEquals(Map.of("sender", "10086", "content", "OK"), sms(host));
        assertTrue(app.await(() -> host.last("onBadgeCountChanged") != null
                && ((Map<?, ?>) host.last("onBadgeCountChanged").arguments).get("unreadSmsCount").equals(1), 3_000));
    }

    @Test
    public void eachSendersNotificationOpensItsOwnConversation() {
        FlutterHost host = app.start();
        ModemSms modem = ModemSms.of(host.modem);
        modem.deliver("+8613912345678", null, "Are you on the 9:40 train?");
        assertTrue(app.await(() -> host.last("onBadgeCountChanged") != null
                && ((Map<?, ?>) host.last("onBadgeCountChanged").arguments).get("unreadSmsCount").equals(1), 3_000));
        modem.deliver("+8613700000001", null, "Your table is ready.");
        assertTrue(app.await(() -> host.last("onBadgeCountChanged") != null
                && ((Map<?, ?>) host.last("onBadgeCountChanged").arguments).get("unreadSmsCount").equals(2), 3_000));
        int posted = 0;
        for (Notification n : org.robolectric.Shadows.shadowOf((NotificationManager)
                host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!n.getChannelId().equals("sms_channel_high_v2")) continue;
            // The notification's saved Intent carries the sender as its contact extra, so tapping
            // it opens that sender's conversation.
            Intent opens = org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(n.extras.getString(Notification.EXTRA_TITLE), opens.getStringExtra("contact"));
            posted++;
        }
        // Exactly two notifications on the SMS channel, one for each sender.
        assertEquals(2, posted);
    }

    private static Map<String, Object> sms(FlutterHost host) {
        // Only sender and content are compared, leaving out any other arguments of the last
        // onSMSMessageReceived call.
        Map<?, ?> args = (Map<?, ?>) host.last("onSMSMessageReceived").arguments;
        return Map.of("sender", args.get("sender"), "content", args.get("content"));
    }

    /** The stored conversation with this number, as the screens read it. */
    public static List<SmsEntity> rows(StartedApp app, String contact) {
        // LiveData from the DAO loads only while observed, so an empty observer is attached until
        // a value arrives and then removed. The result is null if nothing arrives within 2 s.
        LiveData<List<SmsEntity>> rows = AppDatabase.getInstance(app.host.activity).smsDao().observeByContact(contact);
        Observer<List<SmsEntity>> keep = r -> { };
        rows.observeForever(keep);
        app.await(() -> rows.getValue() != null, 2_000);
        rows.removeObserver(keep);
        return rows.getValue();
    }

    private static View copyButton(FlutterHost host) {
        // Searches each view the shadow window manager holds, which includes the card drawn over
        // the screen. It returns the first shown view with the text Copy code, or null.
        WindowManager wm = (WindowManager) host.activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract((WindowManagerImpl) wm)).getViews()) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, "Copy code", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty() && found.get(0).isShown()) return found.get(0);
        }
        return null;
    }
}
