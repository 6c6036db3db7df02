/*
 * Runs SIM PIN, PUK and SIM-lock flows against the app host's modem model, whose flags are set
 * before app.attach so the SIM starts in the wanted state. The unlock screens open on their own.
 * The state the host hears through onPinStatusChange is checked with heard, and results come back
 * both from the dialogs and from CallApi callbacks. In the lock test, CallApi calls are issued so
 * that no two CLCK commands are pending together. A parser test pins which number of a +CPINR line
 * counts as the retry count.
 */
package app.stk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Switch;
import android.widget.TextView;

import com.cmcc.test.SimLockTestActivity;
import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.simcard.PinInputActivity;
import com.cmcc.travelerdialer.simcard.PinInputDialog;
import com.cmcc.travelerdialer.simcard.PukInputActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.FlutterHost;
import host.StartedApp;
import res.ViewIds;

/** SIM PIN, PUK and SIM lock from the start, over the modem stand-in's SIM (PIN 1234, PUK 12345678). */
@RunWith(RobolectricTestRunner.class)
public class SimUnlockTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void aPinLockedSimIsUnlockedAfterAWrongPin() {
        // The modem flag is set between host(true) and app.attach, so the SIM is already
        // PIN-locked when attaching.
        FlutterHost host = app.host(true);
        host.modem.pinLock = true;
        app.attach();
        host.modem.imsReady(); // the network is there: the modem registers once its SIM is unlocked
        // The host hears status 2 with "SIM PIN" for the locked SIM, and the unlock notification
        // is posted as well.
        assertTrue(app.await(() -> host.activity(PinInputActivity.class) != null && heard(2, "SIM PIN"), 2_000));
        assertTrue(unlockNotified());
        PinInputActivity screen = host.activity(PinInputActivity.class);
        PinInputDialog dialog = screen.pinDialog;
        TextView attempts = dialog.findViewById(ViewIds.tv_remaining_attempts);
        // A fresh PIN allows three attempts, shown in the remaining-attempts view.
        assertEquals("剩余尝试次数：3", attempts.getText().toString());

        enterPin(dialog, "0000");
        // One wrong PIN takes the count from 3 to 2, and the toast reports the same remaining
        // count.
        assertTrue(app.await(() -> attempts.getText().toString().endsWith("2"), 2_000));
        assertEquals("PIN码错误，还有2次机会，请重试", ShadowToast.getTextOfLatestToast());
        // Cancel is refused while the SIM is locked: the PIN dialog stays up and a message dialog
        // gives the pin_cancel_not_allowed text.
        dialog.findViewById(ViewIds.tv_cancel).performClick();
        host.run(100);
        assertTrue(dialog.isShowing());
        assertEquals(host.activity.getString(res.StringIds.pin_cancel_not_allowed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogMessage)).getText().toString());
        // app.state() reaches 3 only after the right PIN below.
        assertNotEquals(Integer.valueOf(3), app.state());

        enterPin(dialog, "1234");
        // The right PIN gives state 3 and status 1 with READY; the screen finishes and the unlock
        // notification is gone.
        assertTrue(app.await(() -> Integer.valueOf(3).equals(app.state()) && heard(1, "READY"), 3_000));
        assertTrue(screen.isFinishing());
        assertFalse(unlockNotified());
    }

    @Test
    public void thePukScreenOpensAfterTheLastWrongPinAndThePukUnlocks() {
        FlutterHost host = app.host(true);
        host.modem.pinLock = true;
        app.attach();
        host.modem.imsReady();
        CallApi api = CallApi.getInstance(host.activity);
        List<Object> answers = new ArrayList<>();
        // Each wrong PIN waits for its own answer before the next is sent, so the remaining counts
        // come back in order: 2, 1, 0.
        for (int i = 0; i < 3; i++) {
            api.unlockSimPin("0000", (ok, info, left) -> answers.add(ok + " " + left));
            int n = i + 1;
            assertTrue(app.await(() -> answers.size() == n, 2_000));
        }
        assertEquals(List.of("false 2", "false 1", "false 0"), answers);
        // With no attempts left, the host hears status 3 with "SIM PUK" and the PUK screen opens.
        assertTrue(app.await(() -> host.activity(PukInputActivity.class) != null && heard(3, "SIM PUK"), 2_000));

        PukInputActivity screen = host.activity(PukInputActivity.class);
        // Uses the right PUK and a matching new PIN 5678; after the unlock, the modem's PIN is the
        // new one.
        enterPuk(screen.pukDialog, "12345678", "5678", "5678");
        assertTrue(app.await(() -> Integer.valueOf(3).equals(app.state()) && heard(1, "READY"), 3_000));
        assertTrue(screen.isFinishing());
        assertEquals("PUK解锁成功，新PIN已设置", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", host.modem.pin);
    }

    @Test
    public void thePukDialogChecksItsInputAndDetachClosesIt() {
        FlutterHost host = app.host(true);
        // Zero PIN retries before attaching makes the SIM need its PUK straight away.
        host.modem.pinRetries = 0;
        app.attach();
        assertTrue(app.await(() -> host.activity(PukInputActivity.class) != null, 2_000));
        PukInputActivity screen = host.activity(PukInputActivity.class);
        // Each row is PUK, new PIN, confirmation and the expected toast: a 7-digit PUK, a 3-digit
        // new PIN and two PINs that differ are each refused.
        String[][] refused = {{"1234567", "5678", "5678", "The PUK must be 8 digits"},
                {"12345678", "567", "567", "The new PIN must be at least 4 digits"},
                {"12345678", "5678", "5679", "The two new PINs differ"}};
        for (String[] in : refused) {
            enterPuk(screen.pukDialog, in[0], in[1], in[2]);
            assertEquals(in[3], ShadowToast.getTextOfLatestToast());
        }
        // These inputs are refused before reaching the modem, so no AT+CPIN= command is ever
        // written.
        assertFalse(host.modem.received.stream().anyMatch(c -> c.startsWith("AT+CPIN=")));

        // Detaching the modem finishes the PUK screen too.
        host.modem.detach();
        assertTrue(app.await(screen::isFinishing, 2_000));
    }

    @Test
    public void theSimLockGoesOnFromTheTestScreenAndOffThroughCallApi() {
        FlutterHost host = app.start();
        CallApi api = CallApi.getInstance(host.activity);
        // 1 means the test activity named simlock was started.
        assertEquals(1, api.startTestActivity("simlock"));
        assertTrue(app.await(() -> host.activity(SimLockTestActivity.class) != null, 2_000));
        SimLockTestActivity screen = host.activity(SimLockTestActivity.class);
        Switch lock = screen.lockSwitch;

        // Checking the switch locks the SIM with the screen's PIN; the wait covers both the
        // modem's pinLock and the switch being enabled.
        lock.setChecked(true); // the screen's fixed PIN, 1234
        assertTrue(app.await(() -> host.modem.pinLock && lock.isEnabled(), 2_000));
        assertTrue(app.await(() -> screen.statusText.getText().toString().equals("SIM状态: READY (PIN未锁定)"), 2_000));
        List<String> answers = new ArrayList<>();
        // One at a time: two CLCK commands pending at once could take each other's lines.
        api.getSimLockStatus(new CallApi.SimLockStatusCallback() {
            @Override
            public void onSimLockStatus(String status, boolean isLocked) {
                answers.add(status);
            }

            @Override
            public void onSimLockStatusError(String errorMessage) {
                answers.add(errorMessage);
            }
        });
        assertTrue(app.await(() -> answers.size() == 1, 2_000));
        // The wrong PIN 0000 fails to turn the lock off with CME error 16 and uses up one PIN
        // attempt.
        api.enableSimLock(false, "0000", (result, ok) -> answers.add(ok + " " + result));
        assertTrue(app.await(() -> answers.size() == 2, 2_000));
        // These two go out together, one CPINR and one CLCK. The answers arrive in order: 2 PIN
        // tries left after the wrong 0000 and 10 PUK tries, then OK with the right PIN.
        api.getSimRetryCount((pin, puk) -> answers.add(pin + "/" + puk));
        api.enableSimLock(false, "1234", (result, ok) -> answers.add(ok + " " + result));
        assertTrue(app.await(() -> answers.size() == 4, 2_000));
        assertEquals(List.of("ENABLED", "false CME Error 16: incorrect password", "2/10", "true OK"), answers);
        assertFalse(host.modem.pinLock);
    }

    @Test
    public void aMissingSimIsReportedFromItsCmeCode() {
        FlutterHost host = app.host(true);
        // With no SIM, permissions are granted by hand and the modem attaches through
        // attach(false) rather than app.attach.
        host.modem.simPresent = false;
        host.grant(StartedApp.PERMISSIONS);
        host.modem.attach(false);
        // The host must hear status 4 with "NO SIM"; this wait allows 5 s rather than 2 s.
        assertTrue(app.await(() -> heard(4, "NO SIM"), 5_000));

        List<String> answers = new ArrayList<>();
        CallApi.getInstance(host.activity).getSimStatus((status, locked) -> answers.add(status + " " + locked));
        assertTrue(app.await(() -> !answers.isEmpty(), 2_000));
        assertEquals("NO SIM false", answers.get(0));
    }

    @Test
    public void theRetryCountIsTheRemainingOneWhenTheModemAlsoGivesTheDefault() {
        String answer = "+CPINR: \"SIM PIN\",2,3\n+CPINR: \"SIM PUK\",10,10\nOK";
        // The PIN line carries 2 then 3; the parser takes the first, the remaining count, so it
        // returns 2.
        assertEquals(2, SimUnlockController.parseRetryCount(answer, "SIM PIN"));
    }

    /** The last SIM state that the host heard (onPinStatusChange) is this one. */
    private boolean heard(int status, String name) {
        // Only the last onPinStatusChange counts, so an earlier state cannot satisfy a wait, and
        // both the status and the pin name must match.
        FlutterHost.Received r = app.host.last("onPinStatusChange");
        return r != null && Map.of("status", status, "pin", name).equals(r.arguments);
    }

    private boolean unlockNotified() {
        NotificationManager nm = (NotificationManager) app.host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks through every notification still posted for the unlock title, so a removed
        // notification makes this false.
        return Shadows.shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "SIM卡待解锁".equals(n.extras.getString(Notification.EXTRA_TITLE)));
    }

    /**
     * Types the PIN and presses confirm; callers wait for the result.
     */
    private static void enterPin(PinInputDialog dialog, String pin) {
        ((TextView) dialog.findViewById(ViewIds.et_pin)).setText(pin);
        dialog.findViewById(ViewIds.tv_confirm).performClick();
    }

    /**
     * Sets all three fields, then clicks confirm, which runs the dialog's own checks.
     */
    private static void enterPuk(PukInputDialog dialog, String puk, String newPin, String confirm) {
        dialog.pukInput.setText(puk);
        dialog.newPinInput.setText(newPin);
        dialog.confirmPinInput.setText(confirm);
        dialog.confirmButton.performClick();
    }
}
