/*
 * Checks MessageDialog.showMessage under Robolectric: the text passed in appears in the dialog's
 * message view, the close button dismisses the dialog, and a blank message shows the default
 * string resource instead.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void showMessageShowsTheTextAndFallsBackToTheDefault() {
        // setup() drives the activity through create, start and resume, so it can host a dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MessageDialog.showMessage(activity, "Update failed");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update failed", ((TextView) dialog.findViewById(ViewIds.dialogMessage)).getText().toString());

        dialog.findViewById(ViewIds.dialogClose).performClick();
        assertTrue(!dialog.isShowing());

        // Two spaces count as blank, so the message view holds the defaultMessage string rather
        // than the spaces.
        MessageDialog.showMessage(activity, "  ");
        TextView text = ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogMessage);
        assertEquals(activity.getString(res.StringIds.defaultMessage), text.getText().toString());
    }
}
