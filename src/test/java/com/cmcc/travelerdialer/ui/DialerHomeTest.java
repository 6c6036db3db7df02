/*
 * Robolectric tests that drive the dialer home screen through the StartedApp rule and the
 * FlutterHost it hands out. Each test opens the screen with the host method call
 * "openMainCallActivity", presses views by their id names through the host, and then checks view
 * text, visibility, the intents the host recorded as started, and the messages the host received.
 * Tests that need contacts, call-log rows, permissions or modem fields in place get the host from
 * app.host(true) and seed that data before app.start(), so the screen finds it when it first
 * loads.
 */
package com.cmcc.travelerdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import contacts.ContactsProvider;
import host.FlutterHost;
import host.StartedApp;
import platform.BusinessPlatform;
import com.cmcc.travelerdialer.R;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class DialerHomeTest {
    /**
     * Every test reaches the app and its FlutterHost through this rule.
     */
    @Rule
    public final StartedApp app = new StartedApp();

    /**
     * Sends the host call that opens the screen, then waits up to 2 s for the activity to exist.
     * If it never appears, the test fails here rather than at a later null lookup.
     */
    private MainCallActivity open(FlutterHost host) {
        app.call("openMainCallActivity", Map.of());
        assertTrue(app.await(() -> host.activity(MainCallActivity.class) != null, 2_000));
        return host.activity(MainCallActivity.class);
    }

    /**
     * Assumes the id names a TextView inside the row; any other view type throws
     * ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void keypadCallsTheTypedNumberAtStatus3() throws Exception {
        FlutterHost host = app.start();
        MainCallActivity home = open(host);
        TextView number = home.findViewById(ViewIds.tv_dial_pad_input);
        for (String key : new String[]{"btn_dial_5", "btn_dial_star"}) host.press(key);
        // The flagged press on delete clears the whole input, as the empty-string check shows,
        // where a plain press removes one character.
        host.press("btn_dial_delete", null, true);
        assertEquals("", number.getText().toString());
        // The flagged press on 0 types "+" instead of a digit. Trace: "+" then 1, 0, 9 gives
        // "+109"; delete drops the 9 to "+10"; then 0, 8, 6 gives "+10086".
        host.press("btn_dial_0", null, true);
        for (String key : new String[]{"btn_dial_1", "btn_dial_0", "btn_dial_9"}) host.press(key);
        assertEquals("+109", number.getText().toString());
        host.press("btn_dial_delete");
        for (String key : new String[]{"btn_dial_0", "btn_dial_8", "btn_dial_6"}) host.press(key);
        assertEquals("+10086", number.getText().toString());

        host.press("ll_dial_pad_call");
        // The call button starts InCallActivity, so the newest recorded intent is the one checked.
        Intent call = host.startedActivities.get(host.startedActivities.size() - 1);
        assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+10086", call.getStringExtra("phoneNumber"));
        assertEquals("call", call.getStringExtra("call_status"));
        assertEquals("1", call.getStringExtra("call_type"));
        assertTrue(call.getBooleanExtra("extra_should_auto_dial", false));
    }

    @Test
    public void keypadCallButtonIsDisabledUntilStatus3() {
        // The app is attached but not started, so the modem has not reported readiness and the
        // call button starts out disabled.
        app.attach();
        FlutterHost host = app.host;
        MainCallActivity home = open(host);
        host.press("btn_dial_5");
        // Snapshots the count so the next assertion proves that pressing the disabled button
        // started nothing.
        int started = host.startedActivities.size();
        host.press("ll_dial_pad_call");
        assertFalse(home.findViewById(ViewIds.ll_dial_pad_call).isEnabled());
        assertEquals(started, host.startedActivities.size());

        // Once the modem reports readiness, the button is enabled asynchronously, hence the wait
        // of up to 3 s.
        host.modem.imsReady();
        assertTrue(app.await(() -> home.findViewById(ViewIds.ll_dial_pad_call).isEnabled(), 3_000));
    }

    @Test
    public void recentsShowMissedCallsOfANumberAsOneRowWithTheirCount() throws Exception {
        // The host is taken before start so the contact, the call-log rows and the permission all
        // exist when the screen first reads them.
        FlutterHost host = app.host(true);
        ContactsProvider.add("Bob Chen", "138 0013 8001");
        // Direction -1 rows are missed calls. Two of them come from one number, and one
        // direction-0 row comes from another, so the badge counts 2.
        host.callLog(-1, "13800138001");
        host.callLog(0, "13900139000");
        host.callLog(-1, "13800138001");
        // Without this grant, recents cannot look up the contact's name.
        host.grant(Manifest.permission.READ_CONTACTS);
        app.start();
        MainCallActivity home = open(host);
        assertEquals("2", ((TextView) home.findViewById(ViewIds.tv_recent_badge)).getText().toString());

        host.press("ll_recents");
        RecyclerView list = home.findViewById(ViewIds.recentsList);
        assertEquals(2, list.getChildCount());
        View missed = list.getChildAt(0);
        // The contact was saved with spaces but still matches the unspaced log number, and both of
        // its missed calls fold into one row with the count "(2)".
        assertEquals("Bob Chen", text(missed, R.id.nameView));
        assertEquals("13800138001", text(missed, R.id.numberView));
        assertEquals("(2)", text(missed, R.id.countView));
        // A number with no contact shows the number itself in the name view.
        assertEquals("13900139000", text(list.getChildAt(1), R.id.nameView));
    }

    @Test
    public void deletingAMissedEntryRemovesThatNumbersMissedCallsAndTellsTheHost() throws Exception {
        FlutterHost host = app.host(true);
        // One answered call and two missed calls from the same number, plus one missed call from
        // 10086, give three missed calls before the delete.
        host.callLog(1, "13800138001");
        host.callLog(-1, "13800138001");
        host.callLog(-1, "13800138001");
        host.callLog(-1, "10086");
        app.start();
        MainCallActivity home = open(host);
        host.press("ll_recents");
        RecyclerView list = home.findViewById(ViewIds.recentsList);
        // With no contact saved, the name view carries both the number and the count of the missed
        // row.
        assertEquals("13800138001 (2)", text(list.getChildAt(1), R.id.nameView));

        // Clearing the earlier messages means host.last can only find a badge update sent after
        // the delete.
        host.received.clear();
        // A flagged press on row 1, the folded missed row, brings up the menu that holds
        // actionDelete.
        host.press("recentsList", 1, true);
        host.press("actionDelete");
        // Only that number's missed calls go. Its answered call stays in row 1 and the missed call
        // from 10086 stays in row 0, so the missed count drops from 3 to 1.
        assertTrue(app.await(() -> list.getChildCount() == 2, 3_000));
        assertEquals("10086", text(list.getChildAt(0), R.id.nameView));
        assertEquals("13800138001", text(list.getChildAt(1), R.id.nameView));
        assertTrue(app.await(() -> host.last("onBadgeCountChanged") != null, 3_000));
        assertEquals(1, ((Map<?, ?>) host.last("onBadgeCountChanged").arguments).get("missedCallCount"));
        assertEquals("1", ((TextView) home.findViewById(ViewIds.tv_recent_badge)).getText().toString());
    }

    @Test
    public void contactsFilterByDigitsAndByName() {
        FlutterHost host = app.host(true);
        ContactsProvider.add("Bob Chen", "13800138001");
        ContactsProvider.add("Zoe Adams", "+86 139-0013-9000");
        app.start();
        MainCallActivity home = open(host);
        host.press("ll_contacts");
        // Opening the contacts tab asks for permission, and the host answers it as granted.
        host.answerPermissions(true);
        RecyclerView list = home.findViewById(ViewIds.rv_contacts);
        assertTrue(app.await(() -> list.getChildCount() == 2, 2_000));

        // Typed digits match the contact saved as "+86 139-0013-9000" despite its prefix and
        // separators. The adapter count is checked because it reflects the filter without waiting
        // for layout.
        host.type("et_search", "1390013");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Zoe Adams", text(list.getChildAt(0), ViewIds.tv_title));
        // Letters match names regardless of case.
        host.type("et_search", "bOB");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bob Chen", text(list.getChildAt(0), ViewIds.tv_title));
    }

    @Test
    public void promoBannerHidesOnceThePlatformSaysTheLocalNumberSubscribed() {
        FlutterHost host = app.host(true);
        // The modem's own number is set before start so the screen asks the platform about it.
        host.modem.localNumber = "13800138066";
        app.start();
        MainCallActivity home = open(host);
        View banner = home.findViewById(ViewIds.translation_promo_banner);
        // Waits until the platform has received a query for that number; it is not subscribed yet,
        // so the banner stays visible.
        assertTrue(app.await(() -> BusinessPlatform.queries.stream()
                .anyMatch(q -> "13800138066".equals(q.optString("phone_number"))), 3_000));
        assertEquals(View.VISIBLE, banner.getVisibility());

        host.press("translation_promo_cta");
        Intent page = host.startedActivities.get(host.startedActivities.size() - 1);
        assertEquals("https://promo.example/simultaneous-interpretation?originLanguage=en&channel=1234568&ssoToken=",
                page.getDataString());
        // The user subscribes on the page and comes back to the dialer.
        BusinessPlatform.subscribe("13800138066", "Interpret", true);
        // Pausing and resuming this activity's controller makes the screen check again, and now
        // the platform reports the subscription, so the banner hides.
        for (ActivityController<?> c : host.activities) if (c.get() == home) c.pause().resume();
        assertTrue(app.await(() -> banner.getVisibility() == View.GONE, 3_000));
    }

    @Test
    public void neverShowKeepsThePromoBannerHiddenOnTheNextOpening() {
        FlutterHost host = app.start();
        MainCallActivity home = open(host);
        assertEquals(View.VISIBLE, home.findViewById(ViewIds.translation_promo_banner).getVisibility());
        host.press("translation_promo_close");
        // android:button2 is the negative button of the dialog that appears after closing the
        // banner.
        host.press("android:button2");
        assertEquals(View.GONE, home.findViewById(ViewIds.translation_promo_banner).getVisibility());

        home.finish();
        // After a finish and a fresh open, the banner is still hidden, so the choice persists
        // across openings.
        assertEquals(View.GONE, open(host).findViewById(ViewIds.translation_promo_banner).getVisibility());
    }

    @Test
    public void backIconIsMirroredInARightToLeftLanguage() {
        app.start();
        app.call("setLanguage", Map.of("language", "ar"));
        try {
            // A scaleX of exactly -1 means the icon is flipped horizontally. The finally block
            // restores "system" so that later tests do not inherit Arabic.
            assertEquals(-1f, open(app.host).findViewById(ViewIds.iv_back).getScaleX(), 0f);
        } finally {
            app.call("setLanguage", Map.of("language", "system"));
        }
    }
}
