/*
 * Exercises the eSIM screen against an eUICC attached to the modem, which starts with two
 * profiles, Home enabled and Travel disabled, and in some tests an SM-DP+ server. Before each test
 * the app is started, the camera granted, and the screen opened through openESimActivity until two
 * rows are listed. The tests cover the rows and copy button, downloads from a scanned activation
 * code, refusal of an unknown matching ID and of a non-eSIM code, enabling and disabling, swipe
 * deletion, and renaming by long press. Rows are counted after a forced layout of the
 * RecyclerView.
 */
package com.cmcc.travelerdialer.esim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.R;
import com.daimajia.swipe.SwipeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Camera;
import host.FlutterHost;
import host.StartedApp;
import res.ViewIds;
import smdp.SmdpPlus;
import usbmodem.Euicc;

@RunWith(RobolectricTestRunner.class)
public class EsimDownloadActivityTest {
    /**
     * ICCIDs of the two profiles the eUICC starts with, in list order.
     */
    static final String HOME = "89860012345678901230", TRAVEL = "89852098765432101235";

    @Rule
    public final StartedApp app = new StartedApp();
    FlutterHost host;
    Euicc euicc;
    SmdpPlus smdp;
    EsimDownloadActivity screen;

    /** The eSIM screen, opened from the host once the app has started, with the eUICC's two profiles listed. */
    @Before
    public void openTheEsimScreen() {
        host = app.host(true);
        // The eUICC is attached before the app starts, so its profiles are present for the first
        // listing.
        euicc = Euicc.in(host.modem);
        app.start();
        host.grant(Manifest.permission.CAMERA); // the user allows the camera for scanning
        assertNull(app.call("openESimActivity", null).errorCode);
        assertTrue(app.await(() -> host.activity(EsimDownloadActivity.class) != null, 2_000));
        screen = host.activity(EsimDownloadActivity.class);
        assertTrue(app.await(() -> rows() == 2, 3_000));
    }

    @After
    public void stopTheSmdp() throws Exception {
        if (smdp != null) smdp.server.shutdown();
    }

    @Test
    public void listShowsTheProfilesWithStateAndCopiesTheIccid() {
        assertEquals("Home", text(row(0), R.id.profileNameView));
        assertEquals(HOME, text(row(0), R.id.iccidView));
        assertEquals("Travel", text(row(1), R.id.profileNameView));
        assertEquals(TRAVEL, text(row(1), R.id.iccidView));
        // Home is enabled ("1"): full icon, the toggle disables; Travel ("0"): dimmed, the toggle enables.
        assertEquals(1.0f, ((ImageView) row(0).findViewById(R.id.statusIcon)).getAlpha(), 0);
        assertEquals(0.4f, ((ImageView) row(1).findViewById(R.id.statusIcon)).getAlpha(), 0);
        // The toggle icon shows the action it offers: deactivate on the enabled row, activate on
        // the disabled one.
        assertEquals(R.mipmap.ic_deactiv_icon, icon(row(0)));
        assertEquals(R.mipmap.ic_active_icon, icon(row(1)));

        row(1).findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(TRAVEL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void scannedCodeDownloadsTheProfileAndOffersToEnableIt() throws Exception {
        // The server offers a profile under matching ID KNOWN-1. Scanning its activation code
        // opens the download dialog with its progress layout visible.
        smdp = SmdpPlus.start();
        smdp.offer("KNOWN-1", "89440012345678901232", "Roam");
        screen.findViewById(ViewIds.iv_scan).performClick();
        Camera.scan(host, smdp.activationCode("KNOWN-1"));
        assertTrue(screen.downloadDialog.isShowing());
        assertEquals(View.VISIBLE, screen.downloadDialog.progressLayout.getVisibility());

        // The download adds a third row. The dialog becomes a result view whose finish button
        // offers to enable the new profile.
        assertTrue(app.await(() -> rows() == 3, 10_000));
        assertEquals("Roam", text(row(2), R.id.profileNameView));
        assertEquals("89440012345678901232", text(row(2), R.id.iccidView));
        assertEquals(screen.getString(R.string.download_result_title), screen.downloadDialog.titleView.getText().toString());
        assertEquals(screen.getString(R.string.enable_profile), screen.downloadDialog.finishButton.getText().toString());
        assertTrue(screen.downloadDialog.finishButton.isShown());
    }

    @Test
    public void unknownMatchingIdShowsTheServersRefusal() throws Exception {
        smdp = SmdpPlus.start();
        screen.findViewById(ViewIds.iv_scan).performClick();
        Camera.scan(host, smdp.activationCode("NO-SUCH-ID"));

        // The refusal shows as a dialog other than the download dialog, and after a further 500 ms
        // the list still has two rows.
        assertTrue(app.await(() -> ShadowDialog.getLatestDialog() != screen.downloadDialog, 10_000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(ViewIds.tv_message);
        assertTrue(message.getText().toString().contains("Refused: unknown matching ID"));
        host.run(500);
        assertEquals(2, rows());
    }

    @Test
    public void codeThatIsNotAnActivationCodeStartsNothing() {
        screen.findViewById(ViewIds.iv_scan).performClick();
        // A plain web URL is rejected with a toast before any download dialog exists and before
        // any LPA ExternalPost command reaches the modem.
        Camera.scan(host, "https://example.com/not-an-esim");
        host.run(500);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid eSIM QR code"));
        assertNull(screen.downloadDialog);
        assertFalse(host.modem.received.contains("AT+LPA=\"ExternalPost\",1"));
    }

    @Test
    public void rowToggleEnablesAndDisablesAProfile() {
        // Enabling Travel turns its toggle to deactivate and returns Home's toggle to activate.
        row(1).findViewById(R.id.toggleButton).performClick();
        assertTrue(screen.progressDialog.isShowing());
        assertTrue(app.await(() -> screen.getString(R.string.activate_success)
                .equals(screen.progressDialog.titleView.getText().toString()), 5_000));
        assertTrue(app.await(() -> icon(row(1)) == R.mipmap.ic_deactiv_icon, 3_000));
        assertEquals(R.mipmap.ic_active_icon, icon(row(0)));
        // The dialog is closed before the second toggle. That wait checks progressDialog for null
        // before reading its title.
        screen.progressDialog.actionText.performClick();

        // A second press on the same row disables Travel, and the eUICC's own record confirms it.
        row(1).findViewById(R.id.toggleButton).performClick();
        assertTrue(app.await(() -> screen.progressDialog != null && screen.getString(R.string.deactivate_success)
                .equals(screen.progressDialog.titleView.getText().toString()), 5_000));
        screen.progressDialog.actionText.performClick();
        assertTrue(app.await(() -> icon(row(1)) == R.mipmap.ic_active_icon, 3_000));
        assertFalse(euicc.profiles.get(1).enabled);
    }

    @Test
    public void swipeDeleteIsRefusedForTheActiveProfileAndConfirmedForAnother() {
        // Home is the enabled profile and cannot be deleted: the attempt gives a toast and no
        // dialog. Travel's delete asks for confirmation naming its ICCID, then removes the row. No
        // deleteprofile command ever carried Home's ICCID in its Euicc.swap form.
        swipeOpen(row(0)).findViewById(R.id.deleteButton).performClick();
        assertEquals(screen.getString(R.string.delete_active_profile_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        swipeOpen(row(1)).findViewById(R.id.deleteButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(ViewIds.tv_delete_message)).getText().toString().contains(TRAVEL));
        confirm.findViewById(ViewIds.btn_confirm).performClick();
        assertTrue(app.await(() -> rows() == 1, 5_000));
        assertEquals("Home", text(row(0), R.id.profileNameView));
        assertFalse(host.modem.received.stream().anyMatch(c -> c.contains("deleteprofile\",\"" + Euicc.swap(HOME))));
    }

    @Test
    public void longPressRenamesWithTheGbkHexOfTheName() {
        // The long press opens a rename dialog, whose text field is found by walking the view
        // tree.
        assertTrue(row(1).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView()).setText("出差");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(app.await(() -> "出差".equals(text(row(1), R.id.profileNameView)), 5_000));
        // The command carries the ICCID in its Euicc.swap form and the name as hex of its GBK
        // bytes.
        assertTrue(host.modem.received.contains("AT+LPA=\"SetNickName\",\"" + Euicc.swap(TRAVEL) + "\",\"B3F6B2EE\""));
    }

    /**
     * Measures and lays the list out at a fixed 720 by 1280 so the RecyclerView creates its child
     * views. A list that is not visible counts as zero rows.
     */
    private int rows() {
        RecyclerView list = screen.findViewById(ViewIds.rv_profiles);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getVisibility() == View.VISIBLE ? list.getChildCount() : 0;
    }

    /**
     * Lays the list out first so that child i exists. getChildAt gives null when there are fewer
     * rows.
     */
    private View row(int i) {
        rows();
        return ((RecyclerView) screen.findViewById(ViewIds.rv_profiles)).getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads which resource the toggle's drawable was created from, through its Robolectric shadow.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.toggleButton)).getDrawable()).getCreatedFromResId();
    }

    /** The user drags the row to the left, revealing its delete button. */
    private View swipeOpen(View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        // The drag goes down at x 650, makes ten moves of 35 px every 30 ms to x 300, and comes up
        // at 300. That is a 350 px leftward drag over 330 ms, which must leave the SwipeLayout
        // open.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 650, y, 0));
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, 650 - 35 * i, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, 300, y, 0));
        // Running 400 ms lets the opening settle before the status is checked.
        host.run(400);
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) row).getOpenStatus());
        return row;
    }

    /**
     * Searches depth first and returns the first EditText found, or null when there is none.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
