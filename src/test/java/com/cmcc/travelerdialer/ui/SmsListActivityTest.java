/*
 * Robolectric tests of the SMS conversation list and its link to the detail screen. Each test
 * first runs receiveTwoAndOpenTheList, which delivers two messages through ModemSms, waits for the
 * host to report two unread messages, opens the list through a host call and waits until both rows
 * are bound. The tests then click a row to open its chat, copy a code from a message, reply,
 * long-press rows for a popup menu that marks a conversation read or deletes it, and leave the
 * screen before its menu has shown. The static helpers look up rows by title and read views of
 * bound rows; unread reads the latest badge update the host received.
 */
package com.cmcc.travelerdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

import app.esim.list.CopyableSpan;
import contacts.ContactsProvider;
import host.FlutterHost;
import host.StartedApp;
import res.ViewIds;
import usbmodem.ModemSms;

@RunWith(RobolectricTestRunner.class)
public class SmsListActivityTest {
    /**
     * ALICE is matched by a saved contact in one test. BOB never is, so his row is titled with his
     * number.
     */
    static final String ALICE = "+8613912345678", BOB = "+8613700000001";

    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void theListAndTheDetailScreenShowTheStoredMessages() {
        FlutterHost host = app.start();
        // The contact is saved with spaces and still matches ALICE's +86-prefixed number, so the
        // row shows the name.
        ContactsProvider.add("Alice", "139 1234 5678");
        host.grant(Manifest.permission.READ_CONTACTS);
        SmsListActivity list = receiveTwoAndOpenTheList(host);
        RecyclerView rows = list.findViewById(ViewIds.recyclerView);
        assertTrue(app.await(() -> row(rows, "Alice") >= 0, 2_000));
        int alice = row(rows, "Alice");
        assertTrue(row(rows, BOB) >= 0);
        // The subtitle is the conversation's latest message, and the time shows as hours, minutes
        // and AM or PM.
        assertEquals("Your code is 5566, valid for 5 minutes.", text(rows, alice, R.id.subtitleView));
        assertTrue(text(rows, alice, R.id.timeView).matches("\\d\\d:\\d\\d [AP]M"));
        // A visible header icon marks an unread conversation; marking it read makes the icon
        // INVISIBLE.
        assertEquals(View.VISIBLE, view(rows, alice, R.id.headerIconView).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(ViewIds.editButton).getVisibility());

        rows.findViewHolderForAdapterPosition(alice).itemView.performClick();
        assertTrue(app.await(() -> host.activity(SmsDetailActivity.class) != null, 2_000));
        SmsDetailActivity detail = host.activity(SmsDetailActivity.class);
        RecyclerView bubbles = detail.findViewById(ViewIds.messageList);
        assertTrue(app.await(() -> bubbles.findViewHolderForAdapterPosition(0) != null, 2_000));
        // A received message shows no send status.
        assertEquals(View.GONE, view(bubbles, 0, ViewIds.tv_status).getVisibility());
        assertTrue(detail.findViewById(ViewIds.sendButton).isEnabled());
        assertTrue(app.await(() -> "Alice".equals(((TextView) detail.findViewById(ViewIds.phoneText)).getText().toString()), 2_000));
        // A tap on the code copies it.
        TextView message = (TextView) view(bubbles, 0, ViewIds.tv_message);
        ((Spanned) message.getText()).getSpans(0, message.length(), CopyableSpan.class)[0].onClick(message);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5566", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((TextView) detail.findViewById(ViewIds.messageInput)).setText("Thanks");
        detail.findViewById(ViewIds.sendButton).performClick();
        // The reply becomes row 1, below the received message, and waits for the status "Sent".
        assertTrue(app.await(() -> bubbles.findViewHolderForAdapterPosition(1) != null
                && text(bubbles, 1, ViewIds.tv_status).equals("Sent"), 3_000));
        assertEquals("Thanks", text(bubbles, 1, ViewIds.tv_message));
        assertEquals(ALICE, ModemSms.of(host.modem).sent.get(0).number);
    }

    @Test
    public void aLongPressMarksAConversationReadOrDeletesIt() {
        FlutterHost host = app.start();
        SmsListActivity list = receiveTwoAndOpenTheList(host);
        RecyclerView rows = list.findViewById(ViewIds.recyclerView);

        PopupWindow menu = longPress(host, rows, row(rows, ALICE));
        menu.getContentView().findViewById(ViewIds.actionMarkRead).performClick();
        // Marking the conversation read hides its icon and lowers the unread badge from 2 to 1.
        assertTrue(app.await(() -> view(rows, row(rows, ALICE), R.id.headerIconView).getVisibility() == View.INVISIBLE, 2_000));
        assertTrue(app.await(() -> unread(host) == 1, 2_000));

        menu = longPress(host, rows, row(rows, BOB));
        menu.getContentView().findViewById(ViewIds.actionDelete).performClick();
        assertTrue(app.await(() -> rows.getAdapter().getItemCount() == 1, 2_000));
        assertEquals(0, row(rows, ALICE));
        // Deleting the still-unread conversation leaves one row with no unread messages.
        assertTrue(app.await(() -> unread(host) == 0, 2_000));
        // Alice's conversation is read now, so the menu offers delete alone.
        assertEquals(View.GONE, longPress(host, rows, 0).getContentView().findViewById(ViewIds.actionMarkRead).getVisibility());
    }

    @Test
    public void aScreenLeftBeforeItsMenuIsReadyShowsNoMenu() {
        FlutterHost host = app.start();
        SmsListActivity list = receiveTwoAndOpenTheList(host);
        RecyclerView rows = list.findViewById(ViewIds.recyclerView);

        // Finishing right after the long press means the menu, which appears later, must not show
        // for a screen that is gone.
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list.finish();
        host.run(500);
        PopupWindow menu = Shadows.shadowOf(host.activity.getApplication()).getLatestPopupWindow();
        assertTrue(menu == null || !menu.isShowing());
    }

    SmsListActivity receiveTwoAndOpenTheList(FlutterHost host) {
        ModemSms.of(host.modem).deliver(ALICE, null, "Your code is 5566, valid for 5 minutes.");
        ModemSms.of(host.modem).deliver(BOB, "+8613800200500", "See you at the station at nine tonight.");
        app.await(() -> unread(host) == 2, 3_000);
        // A null errorCode means the host call that opens the list succeeded.
        assertNull(app.call("openSmsListActivity", null).errorCode);
        app.await(() -> host.activity(SmsListActivity.class) != null, 2_000);
        RecyclerView rows = host.activity(SmsListActivity.class).findViewById(ViewIds.recyclerView);
        // Waiting for position 1 to be bound ensures that both conversations are laid out before
        // the tests look up rows.
        assertTrue(app.await(() -> rows.findViewHolderForAdapterPosition(1) != null, 2_000));
        return host.activity(SmsListActivity.class);
    }

    static int unread(FlutterHost host) {
        FlutterHost.Received badge = host.last("onBadgeCountChanged");
        // Returns -1 until any badge update arrives, so a wait for 0 cannot pass before the host
        // has reported.
        return badge == null ? -1 : (Integer) ((Map<?, ?>) badge.arguments).get("unreadSmsCount");
    }

    PopupWindow longPress(FlutterHost host, RecyclerView rows, int position) {
        rows.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // Waits up to 2 s for the newest popup to be showing, then returns it.
        app.await(() -> Shadows.shadowOf(host.activity.getApplication()).getLatestPopupWindow() != null
                && Shadows.shadowOf(host.activity.getApplication()).getLatestPopupWindow().isShowing(), 2_000);
        return Shadows.shadowOf(host.activity.getApplication()).getLatestPopupWindow();
    }

    /** The position of the conversation with this title: the contact's name, else the number. */
    static int row(RecyclerView rows, String title) {
        // Skips positions whose holders are not bound and returns -1 when no bound row carries the
        // title.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (rows.findViewHolderForAdapterPosition(i) != null && text(rows, i, R.id.titleView).equals(title)) return i;
        }
        return -1;
    }

    static View view(RecyclerView rows, int position, int id) {
        // Throws if the position has no bound holder, so callers wait for binding first.
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static String text(RecyclerView rows, int position, int id) {
        return ((TextView) view(rows, position, id)).getText().toString();
    }
}
