/*
 * Drives a full-screen, non-cancelable dialog through two phases on one instance. showProgress
 * hides the content area, runs an indeterminate bar and shows a disabled action button. showResult
 * then hides the progress area, fills title and message and configures the buttons by an action
 * type. Both call show only when the dialog is not yet visible, so repeated calls update the open
 * dialog in place instead of reopening it.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressResultDialog extends Dialog {

    public final TextView titleView;

    public final TextView subtitleView;

    public final Button finishButton;

    public final Button actionButton;

    public final ProgressBar progressBar;

    public final LinearLayout progressLayout;

    public final LinearLayout buttonBar;

    public final View contentView;

    /**
     * Back presses and outside taps cannot close this dialog, so it closes only through a dismiss
     * call, such as the default button handlers below.
     */
    public ProgressResultDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.progressResultDialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.white);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        progressBar = findViewById(ViewIds.progressBar);
        titleView = findViewById(ViewIds.titleText);
        subtitleView = findViewById(ViewIds.subtitleText);
        finishButton = findViewById(ViewIds.finishButton);
        buttonBar = findViewById(ViewIds.buttonBar);
        actionButton = findViewById(ViewIds.actionButton);
        contentView = findViewById(ViewIds.contentLayout);
        progressLayout = findViewById(ViewIds.progressLayout);
        // The button bar starts hidden, and the progress bar starts determinate with a 0 to 100
        // range until showProgress switches it to indeterminate.
        if (buttonBar != null) {
            buttonBar.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
        }
    }

    public void showProgress(final String title) {
        if (progressLayout != null && progressBar != null && contentView != null) {
            progressLayout.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            progressBar.setIndeterminate(true);
        }
        if (subtitleView != null) {
            subtitleView.setVisibility(View.GONE);
        }
        // An empty title keeps whatever title the view already shows.
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // During progress the action button is visible but disabled and finish is hidden, so the
        // bar keeps its layout while taps are blocked.
        if (buttonBar != null && actionButton != null && finishButton != null) {
            buttonBar.setVisibility(View.VISIBLE);
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
                actionButton.setEnabled(false);
            }
        }
        if (!isShowing()) {
            super.show();
        }
    }

    public void showResult(
            final String title, final String message, final String action, final int actionType, final View.OnClickListener listener, final View.OnClickListener onFinish
    ) {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // An empty message leaves the subtitle as it was, which after showProgress means hidden.
        if (subtitleView != null && !TextUtils.isEmpty(message)) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(message);
        }
        if (buttonBar != null) {
            // Type 0 hides the bar, 1 shows only the finish button, and 2 shows both. Any other
            // value leaves the bar as the progress phase left it, with a disabled action button.
            if (actionType == 0) {
                buttonBar.setVisibility(View.GONE);
            } else if (actionType == 1) {
                buttonBar.setVisibility(View.VISIBLE);
                if (actionButton != null && finishButton != null) {
                    actionButton.setVisibility(View.GONE);
                    finishButton.setVisibility(View.VISIBLE);
                    finishButton.setEnabled(true);
                    finishButton.setText(TextUtils.isEmpty(action) ? "Finish" : action);
                    // A null onFinish falls back to dismissing the dialog, and an empty label
                    // shows "Finish".
                    finishButton.setOnClickListener(onFinish == null ? v -> dismiss() : onFinish);
                }
            } else if (actionType == 2) {
                buttonBar.setVisibility(View.VISIBLE);
                if (actionButton != null && finishButton != null) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setEnabled(true);
                    finishButton.setVisibility(View.VISIBLE);
                    finishButton.setEnabled(true);
                    // The action button gets the same dismiss fallback when listener is null; the
                    // label applies only to the finish button.
                    actionButton.setOnClickListener(listener == null ? v -> dismiss() : listener);
                    finishButton.setText(TextUtils.isEmpty(action) ? "Finish" : action);
                    finishButton.setOnClickListener(onFinish == null ? v -> dismiss() : onFinish);
                }
            }
        }
        if (!isShowing()) {
            super.show();
        }
    }

    /**
     * Overridden so a direct show on a dialog that is already open does nothing.
     */
    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
        }
    }
}
