/*
 * Manages a lazily built Dialog for an STK prompt in one of two modes chosen by confirmOnly. In
 * password mode, confirm passes the trimmed text to host.handleInput. In confirm-only mode,
 * confirm and cancel call host.respond(true or false), and show may arm a timeout. show calls
 * ensureDialog to build the views once, then fills the texts, clears the input, resets the button
 * and re-arms the timer. In password mode, cancel and onTimeout end the session operation chosen
 * by the host's action string and finish the host's activity, and the activity's waitingForResult
 * flag makes a later timeout return early.
 */
package app.stk.ui;

import app.res.LayoutRes;
import app.res.StyleIds;
import app.res.ViewIds;

import app.simcard.ui.StkResponseCallback;

import app.telephony.MessageDialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public final class StkPinInputDialog {
    public final Context context;
    /**
     * The constructor is the only place this is assigned, and it always receives a
     * StkResponseCallback, so the casts to that type in onCancelClicked and onTimeout cannot fail.
     */
    public final StkActionHandler host;

    // UI state
    public Dialog dialog;
    public EditText inputField;
    public TextView titleView;
    public TextView contentView;
    public TextView confirmButton;
    public TextView cancelButton;

    // 逻辑状态
    public boolean confirmOnly = false;
    /**
     * Blocks a second confirm until it is cleared; within this class, only show clears it after a
     * submission.
     */
    public boolean processing = false;

    // 超时相关
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a confirm-only timeout is pending; dismissDialog and show both clear it.
     */
    public Runnable timeoutTask;

    /**
     * The constructor does not create any views; the Dialog is built on the first show.
     */
    public StkPinInputDialog(Context context, StkResponseCallback host) {
        this.context = context;
        this.host = host;
    }

    /** 关闭对话框并清理资源 */
    public final void dismissDialog() {
        // The timer is removed before the dialog closes, so onTimeout cannot fire after a
        // user-driven close. A second call finds nothing to remove or dismiss.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 显示输入对话框
     */
    public final void show(String title, String content, long timeoutMs) {
        ensureDialog();
        if (dialog == null) return;

        // 设置标题和内容
        if (!TextUtils.isEmpty(title)) {
            if (titleView != null) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
            if (contentView != null) {
                contentView.setText(TextUtils.isEmpty(content) ? "" : content);
                contentView.setVisibility(View.VISIBLE);
            }
        } else {
            // 无标题时展示提示
            String message = content;
            if (TextUtils.isEmpty(message)) {
                message = confirmOnly ? "请确认操作" : "请输入密码";
            }
            if (titleView != null) {
                titleView.setText(message);
                titleView.setVisibility(View.VISIBLE);
            }
            if (contentView != null) contentView.setVisibility(View.GONE);
        }

        // 输入框显示逻辑
        if (inputField != null) {
            inputField.setVisibility(confirmOnly ? View.GONE : View.VISIBLE);
            // Clearing the field on every show keeps an earlier entry from carrying over into the
            // next prompt.
            inputField.setText("");
        }

        // 按钮状态归位
        setProcessing(false);

        // 超时处理
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        // A timeout is armed only in confirm-only mode and only when timeoutMs is positive; for
        // example, passing 0 leaves the dialog open indefinitely.
        if (confirmOnly && timeoutMs > 0) {
            timeoutTask = this::onTimeout;
            handler.postDelayed(timeoutTask, timeoutMs);
        }

        // Calling show again while the dialog is visible only updates its content.
        if (!dialog.isShowing()) dialog.show();
    }

    /** 初始化对话框（如未创建） */
    public final void ensureDialog() {
        if (dialog != null) return;

        dialog = new Dialog(context, StyleIds.stkInputDialog);
        // Must come before setContentView, which Android requires for window feature requests.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutRes.stkInputDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            // Both dimensions match the parent, so the transparent window covers the whole screen
            // and the layout positions its own content.
            lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        inputField = dialog.findViewById(ViewIds.passwordInput);
        titleView = dialog.findViewById(ViewIds.titleText);
        contentView = dialog.findViewById(ViewIds.contentText);
        confirmButton = dialog.findViewById(ViewIds.confirmButton);
        cancelButton = dialog.findViewById(ViewIds.cancelButton);

        // 确认按钮
        if (confirmButton != null) {
            confirmButton.setOnClickListener(v -> {
                if (processing) return; // 防止重复提交

                if (confirmOnly) {
                    // The dialog is dismissed before respond, so the pending timeout is removed
                    // and cannot fire after the answer has been given.
                    dismissDialog();
                    host.respond(true);
                    return;
                }

                String response = inputField != null ? inputField.getText().toString().trim() : "";

                // An empty entry shows a message and leaves the dialog and button untouched.
                if (TextUtils.isEmpty(response)) {
                    MessageDialogs.postDialog(context, "请输入密码");
                    return;
                }

                // 立即更新为处理中状态并禁用按钮
                setProcessing(true);
                // 继续处理
                host.handleInput(response);
            });
        }

        // 取消按钮
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this::onCancelClicked);
        }
    }

    /**
     * In confirm-only mode, cancel answers false through the host. Otherwise it ends the session
     * operation named by the host's action string, and every branch finishes the activity. Only
     * the two named actions set waitingForResult. In the remaining case, cancelInput is called
     * only when inputMode is on and a session exists.
     */
    public final void onCancelClicked(View v) {
        if (confirmOnly) {
            dismissDialog();
            host.respond(false);
            return;
        }

        StkResponseCallback callback = (StkResponseCallback) host;
        if ("send_short_message".equals(callback.action)) {
            callback.activity.waitingForResult = true;
            if (callback.activity.session != null) {
                callback.activity.session.endSendShortMessage();
            }
            callback.activity.finish();
        } else if ("display_text".equals(callback.action)) {
            callback.activity.waitingForResult = true;
            if (callback.activity.session != null) {
                callback.activity.session.endDisplayText();
            }
            callback.activity.finish();
        } else {
            if (callback.activity.inputMode) {
                if (callback.activity.session != null) {
                    callback.activity.session.cancelInput();
                    callback.activity.finish();
                } else {
                    callback.activity.finish();
                }
            } else {
                callback.activity.finish();
            }
        }

        // 关闭弹框
        dismissDialog();
    }

    /** 超时处理 */
    public final void onTimeout() {
        dismissDialog();
        StkResponseCallback callback = (StkResponseCallback) host;
        // 已处理过结果时直接返回
        if (callback.activity.waitingForResult) {
            return;
        }

        callback.activity.waitingForResult = true;
        if (callback.activity.session != null) {
            if ("send_short_message".equals(callback.action)) {
                callback.activity.session.endSendShortMessage();
            } else if ("display_text".equals(callback.action)) {
                callback.activity.session.endDisplayText();
            } else {
                callback.activity.session.sendUserResponse((byte) 3);
            }
        }
        callback.activity.finish();
    }

    /** 设置处理中状态 */
    public final void setProcessing(final boolean processing) {
        this.processing = processing;
        if (confirmButton != null) {
            confirmButton.setEnabled(!processing);
            confirmButton.setText(processing ? "处理中..." : "确定");
        }
    }

}
