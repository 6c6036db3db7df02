/*
 * Shows a centered, full-width, cancelable dialog with one message and a close control.
 * showMessage is the guarded entry point: it skips activities that are finishing or destroyed and
 * swallows any exception from building or showing. The constructor does all setup through
 * setupMessage before show is called.
 */
package app.dialogs;

import res.LayoutRes;
import res.StringIds;
import res.ViewIds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public final class MessageDialog extends Dialog {

    public static void showMessage(Activity activity, String message) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            new MessageDialog(activity, message).show();
        } catch (Exception e) {
            // Failures to show the dialog are ignored
        }
    }

    public MessageDialog(Context c, String message) {
        super(c);
        setupMessage(message);
    }

    public void setupMessage(String message) {
        // The no-title feature has to be requested before setContentView, since Android rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.messageDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        TextView title = findViewById(ViewIds.dialogMessage);
        if (title != null) {
            // A null or whitespace-only message, such as "   ", falls back to the default string
            // resource.
            if (message != null && !message.trim().isEmpty()) {
                title.setText(message);
            } else {
                title.setText(StringIds.defaultMessage);
            }
        }
        // Both views are looked up defensively; a layout without them simply gets no text or no
        // close action.
        TextView close = findViewById(ViewIds.dialogClose);
        if (close != null) {
            close.setOnClickListener(v -> dismiss());
        }
    }
}
