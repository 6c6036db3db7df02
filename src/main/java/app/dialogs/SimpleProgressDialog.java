/*
 * Drives a compact, non-cancelable dialog from a progress phase to a result phase on one instance.
 * showProgress shows an indeterminate bar and hides the message and action row. showResult hides
 * the bar, sets title and message, and reveals a single action that defaults to dismissing. Both
 * skip show when the dialog is already visible, so each call updates the open dialog.
 */
package app.dialogs;

import res.LayoutRes;
import res.ViewIds;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class SimpleProgressDialog extends Dialog {

    public final TextView messageView;

    public final TextView titleView;

    public final TextView actionText;

    public final View actionLayout;

    public final ProgressBar progressBar;

    public SimpleProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.simpleProgressDialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Only the width is widened to the screen; the height keeps the window's own setting.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        progressBar = findViewById(ViewIds.progressBar);
        titleView = findViewById(ViewIds.titleText);
        messageView = findViewById(ViewIds.messageText);
        actionText = findViewById(ViewIds.actionText);
        actionLayout = findViewById(ViewIds.actionLayout);

        // The action row starts hidden, and the bar starts determinate with a 0 to 100 range;
        // showProgress later makes it indeterminate.
        if (actionText != null && actionLayout != null) {
            actionText.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
        }
    }

    public void showProgress(final String title) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
        // An empty title keeps the text already shown.
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
        if (actionText != null && actionLayout != null) {
            actionText.setVisibility(View.GONE);
            actionLayout.setVisibility(View.GONE);
        }
        // The dialog is shown only if hidden, so calling showProgress again just resets the views.
        if (!isShowing()) {
            super.show();
        }
    }

    public void showResult(
            final String title, String message, String finishLabel, final View.OnClickListener onFinish) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // Unlike the title, an empty message hides the message view rather than leaving old text
        // visible.
        if (messageView != null && !TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else messageView.setVisibility(View.GONE);
        if (actionText != null && actionLayout != null) {
            actionText.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.VISIBLE);
            actionText.setEnabled(true);
            // An empty label becomes "Finish", and a null onFinish is replaced by dismiss, so the
            // action always does something.
            actionText.setText(TextUtils.isEmpty(finishLabel) ? "Finish" : finishLabel);
            actionText.setOnClickListener(onFinish == null ? v -> dismiss() : onFinish);
        }

        if (!isShowing()) {
            super.show();
        }
    }

    /**
     * Overridden so calling show on an open dialog does nothing.
     */
    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
        }
    }
}
