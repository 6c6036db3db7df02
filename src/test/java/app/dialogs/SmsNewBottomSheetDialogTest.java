/*
 * Drives the new-message bottom sheet, opened from the SMS list screen of a started app host,
 * while ModemSms records what the modem sends. One test sends to typed numbers and checks the
 * normalised numbers the modem got. Another matches a typed or picked contact and shows that
 * contact's earlier message. The other two check that a reopened sheet starts with no number and
 * an empty conversation. The private helpers open the sheet through the plug-in call and read a
 * message row's status or text only once its view holder is bound.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.ui.SmsListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.res.ViewIds;
import contacts.ContactsProvider;
import host.FlutterHost;
import host.StartedApp;
import usbmodem.ModemSms;

@RunWith(RobolectricTestRunner.class)
public class SmsNewBottomSheetDialogTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void sendsToTypedNumbersAndObservesOneConversationAtATime() {
        FlutterHost host = app.start();
        ModemSms modem = ModemSms.of(host.modem);
        Dialog sheet = openSheet(host);
        RecyclerView conversation = sheet.findViewById(ViewIds.message_list);

        // The typed number has spaces, yet the modem receives +8613700000001, so spaces are
        // dropped and +86 is put in front, as the assertion below checks.
        send(sheet, "137 0000 0001", "Boarding now");
        assertTrue(app.await(() -> "Sent".equals(status(conversation, 0)), 3_000));
        send(sheet, "13900000002", "Landing at six");
        // After the second send, the list shows only that number's conversation, so its one
        // message is again at position 0, and the modem has recorded both sends.
        assertTrue(app.await(() -> modem.sent.size() == 2 && "Sent".equals(status(conversation, 0)), 3_000));
        assertEquals(List.of("+8613700000001", "+8613900000002"), List.of(modem.sent.get(0).number, modem.sent.get(1).number));
        // The number field keeps the normalised form of the last number sent, not the digits as
        // typed.
        assertEquals("+8613900000002", ((TextView) sheet.findViewById(ViewIds.phone_input)).getText().toString());

        // Closed and opened again, the sheet observes no conversation until a number is chosen.
        sheet.findViewById(ViewIds.close_button).performClick();
        host.activity(SmsListActivity.class).findViewById(res.ViewIds.editButton).performClick();
        // The latest dialog is the freshly opened sheet, and its list is read before any number is
        // chosen.
        RecyclerView empty = ShadowDialog.getLatestDialog().findViewById(ViewIds.message_list);
        modem.deliver("+8613700000001", null, "Have a good flight, see you soon!");
        // Waiting for the host call only proves the message arrived; run(500) then advances time
        // so that a late list update would show before the count is checked.
        assertTrue(app.await(() -> host.last("onSMSMessageReceived") != null, 3_000));
        host.run(500);
        assertEquals(0, empty.getAdapter().getItemCount());
    }

    @Test
    public void matchesATypedNumberToItsContactAfterThePauseOrTakesAPickedOne() {
        FlutterHost host = app.start();
        // The contacts are stored with spaces, and READ_CONTACTS is granted so the sheet can look
        // them up.
        ContactsProvider.add("Alice", "139 1234 5678");
        ContactsProvider.add("Bob", "137 0000 0001");
        host.grant(Manifest.permission.READ_CONTACTS);
        ModemSms modem = ModemSms.of(host.modem);
        // This message from Alice's number arrives before the sheet opens, so it must already be
        // in her conversation when she is picked.
        modem.deliver("+8613912345678", null, "Are you on the 9:40 train to the airport?");
        assertTrue(app.await(() -> host.last("onSMSMessageReceived") != null, 3_000));
        Dialog sheet = openSheet(host);
        TextView phone = sheet.findViewById(ViewIds.phone_input);

        phone.setText("137 0000 0001");
        // Matching happens after a pause in typing, hence the wait of up to 2 seconds for the
        // field to turn into Bob's name.
        assertTrue(app.await(() -> phone.getText().toString().equals("Bob"), 2_000));

        sheet.findViewById(ViewIds.pick_contact_button).performClick();
        // The contact picker is a separate dialog; once the latest dialog differs from the sheet,
        // it has opened.
        assertTrue(app.await(() -> ShadowDialog.getLatestDialog() != sheet, 2_000));
        RecyclerView contacts = ShadowDialog.getLatestDialog().findViewById(ViewIds.contact_list);
        // Waiting for position 1 to be bound means both contacts are listed before position 0 is
        // clicked.
        assertTrue(app.await(() -> contacts.findViewHolderForAdapterPosition(1) != null, 2_000));
        contacts.findViewHolderForAdapterPosition(0).itemView.performClick(); // Alice, the first by name
        RecyclerView conversation = sheet.findViewById(ViewIds.message_list);
        // The one item is Alice's earlier incoming message, read below through its tv_message
        // view.
        assertTrue(app.await(() -> conversation.getAdapter().getItemCount() == 1, 2_000));
        assertEquals("Alice", phone.getText().toString());
        assertEquals("Are you on the 9:40 train to the airport?", text(conversation, 0, res.ViewIds.tv_message));

        ((TextView) sheet.findViewById(ViewIds.content_input)).setText("Yes, coach 5");
        sheet.findViewById(ViewIds.send_button).performClick();
        // The reply goes after the incoming message, at position 1, and the modem sends it to
        // Alice's full number even though the field shows her name.
        assertTrue(app.await(() -> "Sent".equals(status(conversation, 1)), 3_000));
        assertEquals("+8613912345678", modem.sent.get(0).number);
    }

    @Test
    public void closedWithBackTheSheetOpensAgainEmpty() {
        FlutterHost host = app.start();
        ModemSms.of(host.modem);
        Dialog sheet = openSheet(host);
        RecyclerView conversation = sheet.findViewById(ViewIds.message_list);
        send(sheet, "137 0000 0001", "Boarding now");
        assertTrue(app.await(() -> "Sent".equals(status(conversation, 0)), 3_000));

        // Back is used instead of the close button, and the reopened sheet must show the same
        // empty state.
        sheet.onBackPressed();
        // run(200) lets the dismissal finish before the edit button opens a new sheet.
        host.run(200);
        host.activity(SmsListActivity.class).findViewById(res.ViewIds.editButton).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        host.run(500);
        assertEquals("", ((TextView) again.findViewById(ViewIds.phone_input)).getText().toString());
        assertEquals(0, ((RecyclerView) again.findViewById(ViewIds.message_list)).getAdapter().getItemCount());
    }

    /** Opens the SMS list through the plug-in call and the new-message sheet from its edit button. */
    private Dialog openSheet(FlutterHost host) {
        // A null errorCode in the call result means the plug-in accepted openSmsListActivity.
        assertNull(app.call("openSmsListActivity", null).errorCode);
        assertTrue(app.await(() -> host.activity(SmsListActivity.class) != null, 2_000));
        host.activity(SmsListActivity.class).findViewById(res.ViewIds.editButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the number and text fields and presses send; each caller does its own waiting for the
     * result.
     */
    private void send(Dialog sheet, String number, String text) {
        ((TextView) sheet.findViewById(ViewIds.phone_input)).setText(number);
        ((TextView) sheet.findViewById(ViewIds.content_input)).setText(text);
        sheet.findViewById(ViewIds.send_button).performClick();
    }

    private static String status(RecyclerView conversation, int position) {
        // Returns null while the row is not laid out, so an await can poll this without a
        // NullPointerException.
        return conversation.findViewHolderForAdapterPosition(position) == null ? null
                : text(conversation, position, res.ViewIds.tv_status);
    }

    /**
     * Assumes the row's view holder exists, so callers wait for it first.
     */
    private static String text(RecyclerView conversation, int position, int id) {
        return ((TextView) conversation.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
