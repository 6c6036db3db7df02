/*
 * Robolectric tests of the SMS conversation screen, driven through StartedApp and ModemSms, a view
 * over the simulated modem that delivers incoming messages and records what was sent. The first
 * test fails a send by putting the modem out of coverage, retries it once coverage returns, and
 * then deletes the message from the text-selection menu. The second test shows that an intent
 * naming another number switches the open chat to that number's messages only, and that an intent
 * without a number leaves the chat as it was.
 */
package com.cmcc.travelerdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.esim.list.ChatAdapter;
import app.store.room.SmsEntity;
import com.cmcc.travelerdialer.manager.SMSControllerTest;

import host.FlutterHost;
import host.StartedApp;
import res.ViewIds;
import usbmodem.ModemSms;

@RunWith(RobolectricTestRunner.class)
public class SmsDetailActivityTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void aFailedSendShowsRetryWhichSendsItAgainAndTheMessageCanBeDeleted() {
        FlutterHost host = app.start();
        ModemSms modem = ModemSms.of(host.modem);
        host.modem.cereg = 2; // out of coverage: the modem refuses the send
        // The number is given without a country prefix; the send shows it goes out as
        // "+8613800138000".
        host.activity.startActivity(new Intent(host.activity, SmsDetailActivity.class).putExtra("contact", "13800138000"));
        assertTrue(app.await(() -> host.activity(SmsDetailActivity.class) != null, 2_000));
        SmsDetailActivity detail = host.activity(SmsDetailActivity.class);
        RecyclerView bubbles = detail.findViewById(ViewIds.messageList);

        ((TextView) detail.findViewById(ViewIds.messageInput)).setText("Landed, on my way");
        detail.findViewById(ViewIds.sendButton).performClick();
        // Polls row 0's status text until the failure is shown.
        assertTrue(app.await(() -> status(bubbles).equals("Failed"), 3_000));
        View retry = bubbles.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.tv_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Restoring coverage lets the retry succeed, which also hides the retry view.
        host.modem.cereg = 1;
        retry.performClick();
        assertTrue(app.await(() -> status(bubbles).equals("Sent"), 3_000));
        assertEquals(View.GONE, bubbles.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.tv_retry).getVisibility());
        assertEquals(List.of("+8613800138000", "Landed, on my way"), List.of(modem.sent.get(0).number, modem.sent.get(0).text));

        // Selecting the text offers Delete, which removes this one message.
        TextView message = bubbles.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.tv_message);
        // Starts the same selection menu the text view offers, using its custom callback. Delete
        // is the last item in that menu.
        ActionMode selection = message.startActionMode(message.getCustomSelectionActionModeCallback(), ActionMode.TYPE_PRIMARY);
        MenuItem delete = selection.getMenu().getItem(selection.getMenu().size() - 1);
        assertEquals("Delete", delete.getTitle().toString());
        // Runs the callback directly, as a tap on Delete would.
        message.getCustomSelectionActionModeCallback().onActionItemClicked(selection, delete);
        assertTrue(app.await(() -> bubbles.getAdapter().getItemCount() == 0, 2_000));
    }

    @Test
    public void aNewIntentSwitchesToItsNumberOnlyAndOneWithoutANumberKeepsTheChat() {
        FlutterHost host = app.start();
        ModemSms modem = ModemSms.of(host.modem);
        // The second argument is null for this delivery; the test waits until the host has been
        // told of the message.
        modem.deliver("+8613800138000", null, "Gate changed to 12");
        assertTrue(app.await(() -> host.last("onSMSMessageReceived") != null, 3_000));
        host.activity.startActivity(new Intent(host.activity, SmsDetailActivity.class).putExtra("contact", "13800138000"));
        assertTrue(app.await(() -> host.activity(SmsDetailActivity.class) != null, 2_000));
        SmsDetailActivity detail = host.activity(SmsDetailActivity.class);
        RecyclerView bubbles = detail.findViewById(ViewIds.messageList);
        ChatAdapter chat = (ChatAdapter) bubbles.getAdapter();
        assertTrue(app.await(() -> chat.getItemCount() == 1, 2_000));

        // A second intent reaches the screen that is already open, with another number.
        host.activity.startActivity(new Intent(host.activity, SmsDetailActivity.class).putExtra("contact", "13900139000"));
        List<String> shown = new ArrayList<>();
        // Records the contact of every message the adapter holds each time it reports a change.
        chat.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                for (SmsEntity m : chat.messages) shown.add(m.contact);
            }
        });
        // A new message for the first number is stored, as the count of two rows shows, but must
        // not appear in the switched chat.
        modem.deliver("+8613800138000", null, "Boarding now");
        assertTrue(app.await(() -> SMSControllerTest.rows(app, "+8613800138000").size() == 2, 3_000));
        host.run(500);
        // Every list shown after the switch held only the second number's messages, stored with
        // the +86 prefix.
        assertEquals(List.of(), shown.stream().filter(c -> !c.equals("+8613900139000")).collect(Collectors.toList()));

        // An intent without "contact" leaves the second number's chat open, so the next send goes
        // to that number.
        host.activity.startActivity(new Intent(host.activity, SmsDetailActivity.class));
        host.run(200);
        ((TextView) detail.findViewById(ViewIds.messageInput)).setText("On my way");
        detail.findViewById(ViewIds.sendButton).performClick();
        assertTrue(app.await(() -> status(bubbles).equals("Sent"), 3_000));
        assertEquals("+8613900139000", modem.sent.get(0).number);
    }

    private static String status(RecyclerView bubbles) {
        RecyclerView.ViewHolder row = bubbles.findViewHolderForAdapterPosition(0);
        // Returns "" while row 0 is not laid out yet, so await keeps polling instead of throwing.
        return row == null ? "" : ((TextView) row.itemView.findViewById(ViewIds.tv_status)).getText().toString();
    }
}
