/*
 * Drives SIM Toolkit sessions through a SimToolkit helper on the host's modem: run sends proactive
 * commands, the app opens StkInputActivity for them, and the terminal responses it sends back
 * collect in stk.responses. The tests cover confirm-only text with its 30 s timeout, GET INPUT
 * checks, GET INKEY, a session end, a set-up menu and a decode test screen. Every test starts from
 * an attached app and a new SimToolkit made in attach.
 */
package app.stk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cmcc.test.StkDecodeTestActivity;
import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.simcard.StkInputActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import host.FlutterHost;
import host.StartedApp;
import res.ViewIds;
import usbmodem.SimToolkit;

/** SIM Toolkit sessions, from the modem's ^CSIN to the terminal response that the SIM reads from ^CSTR. */
@RunWith(RobolectricTestRunner.class)
public class StkSessionTest {
    @Rule
    public final StartedApp app = new StartedApp();
    FlutterHost host;
    SimToolkit stk;

    @Before
    public void attach() {
        app.attach();
        host = app.host;
        // Built after attach, so it works on the host's attached modem.
        stk = new SimToolkit(host.modem);
    }

    @Test
    public void displayTextIsConfirmedAndAConfirmOnlyScreenTimesOutAfter30s() {
        // Both commands are queued; the second screen opens only after the first one is confirmed.
        stk.run(SimToolkit.displayText("Balance 12.50"), SimToolkit.displayText("Thank you"));
        StkInputActivity first = screen();
        assertEquals("Balance 12.50", first.stkDialog.titleView.getText().toString());
        assertEquals(View.GONE, first.stkDialog.inputField.getVisibility());
        first.stkDialog.confirmButton.performClick();
        // Confirming sends one terminal response, which lets the second command open its screen.
        assertTrue(app.await(() -> stk.responses.size() == 1, 2_000));
        assertTrue(app.await(() -> host.activity(StkInputActivity.class) != null, 2_000));

        StkInputActivity second = screen();
        assertEquals("Thank you", second.stkDialog.titleView.getText().toString());
        // Idling the main looper for 29 s leaves the confirm-only screen open; one more second
        // reaches 30 s, and the screen finishes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(second.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(second.isFinishing());
        assertTrue(app.await(() -> stk.responses.size() == 2, 2_000));
        // The confirmed screen answers with result 0x00 and the timed-out one with 0x10, so the
        // two endings can be told apart.
        assertEquals(0x00, stk.responses.get(0).result);
        assertEquals(0x10, stk.responses.get(1).result);
    }

    @Test
    public void getInputSendsOnlyTextWithinTheCommandsLimits() {
        stk.run(SimToolkit.getInput("Enter the code", 0x00, 4, 6, 0));
        StkInputActivity screen = screen();
        assertEquals(View.VISIBLE, screen.stkDialog.inputField.getVisibility());

        // Letters are refused: a message dialog shows, and no AT^CSTR terminal response is
        // written.
        screen.stkDialog.inputField.setText("12ab");
        screen.stkDialog.confirmButton.performClick();
        host.run(300);
        TextView message = ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogMessage);
        assertEquals("只能输入数字", message.getText().toString());
        assertFalse(host.modem.received.stream().anyMatch(c -> c.startsWith("AT^CSTR")));

        // Four digits pass, the screen finishes, and the response carries result 0x00 with the
        // text 1234.
        screen.stkDialog.inputField.setText("1234");
        screen.stkDialog.confirmButton.performClick();
        assertTrue(app.await(screen::isFinishing, 2_000));
        assertEquals(0x00, stk.responses.get(0).result);
        assertEquals("1234", stk.responses.get(0).text());
    }

    @Test
    public void getInkeySendsTheOneKey() {
        stk.run(SimToolkit.getInkey("Continue?"));
        StkInputActivity screen = screen();
        assertEquals(View.GONE, screen.stkDialog.inputField.getVisibility());
        // The input field is hidden, yet confirming still answers, with the GET_INKEY command and
        // exactly these two bytes.
        screen.stkDialog.confirmButton.performClick();
        assertTrue(app.await(() -> !stk.responses.isEmpty(), 2_000));
        assertEquals(SimToolkit.GET_INKEY, stk.responses.get(0).command);
        assertArrayEquals(new byte[]{0x04, 0x01}, stk.responses.get(0).text);
    }

    @Test
    public void sessionEndClosesTheScreen() {
        stk.run(SimToolkit.getInput("Enter the code", 0x01, 1, 8, 0));
        StkInputActivity screen = screen();
        // Ending the session finishes the open screen without sending any terminal response.
        stk.endSession();
        assertTrue(app.await(screen::isFinishing, 2_000));
        assertTrue(stk.responses.isEmpty());
    }

    @Test
    public void setUpMenuReachesTheController() {
        stk.run(SimToolkit.setUpMenu("Toolkit", "Balance", "Services"));
        // The menu goes to StkController, and only its menuShown flag is polled.
        assertTrue(app.await(() -> StkController.getInstance().menuShown, 2_000));
    }

    @Test
    public void decodeTestScreenShowsTheFieldsOfItsCommand() {
        assertEquals(1, CallApi.getInstance(host.activity).startTestActivity("stkdecode"));
        assertTrue(app.await(() -> host.activity(StkDecodeTestActivity.class) != null, 2_000));

        String shown = host.activity(StkDecodeTestActivity.class).outputView.getText().toString();
        // Passing shown as the message prints the whole output when the check fails.
        assertTrue(shown, shown.contains("Command Details Tag: 0x81\nDevice Identities Tag: 0x82\nText DCS: 0x08"));
        assertTrue(shown, shown.contains("Tag 0x0D (base 0x0D), Len=93\nTag 0x11 (base 0x11), Len=2\nTag 0x04 (base 0x04), Len=2"));
        // The prompt is the line after its heading; tag 0x0D's Len=93, less its one DCS byte,
        // gives the 92 bytes.
        String prompt = shown.split("提示文本（PromptText）:\n")[1].split("\n")[0];
        assertEquals(46, prompt.length()); // the text string's 92 bytes after its DCS, two a character
    }

    /** The STK screen that the command opened. */
    private StkInputActivity screen() {
        // Waits up to 2 s, since the screen opens asynchronously after the command.
        assertTrue(app.await(() -> host.activity(StkInputActivity.class) != null, 2_000));
        return host.activity(StkInputActivity.class);
    }
}
