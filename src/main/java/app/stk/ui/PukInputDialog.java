/*
 * Shows a modal dialog that collects a PUK, a new PIN and its confirmation, validates them on the
 * main thread and hands the unlock off to a background thread. The constructor builds the views
 * through setupViews and fills the remaining-attempts text. A confirm click runs the checks, then
 * calls setProcessing(true), which disables the button and arms timeoutTask for 30 seconds, and
 * then starts a thread running submitPuk. Within this class, only timeoutTask calls
 * setProcessing(false), so the button stays disabled until that timer fires or some outside caller
 * clears the flag.
 */
package app.stk.ui;

import app.res.LayoutRes;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.ViewIds;

import app.simcard.ui.PukCallback;

import app.telephony.MessageDialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/** SIM PUK 输入对话框（PUK + 新 PIN） */
public final class PukInputDialog extends Dialog {
    /**
     * Each view field is null when the layout lacks its id. Every use checks for null, and a
     * missing input is read as an empty string, which then fails validation.
     */
    public EditText pukInput;
    public EditText newPinInput;
    public EditText confirmPinInput;
    public TextView remainingAttemptsView;
    public TextView confirmButton;
    public TextView helpButton;

    /**
     * When this is null, the confirm click still validates the input but starts nothing. submitPuk
     * casts it to PukCallback, so any other implementation throws a ClassCastException there,
     * which is logged.
     */
    public PukInputListener callback;
    /**
     * Volatile so that a value written by setProcessing on one thread is seen by timeoutTask and
     * by readers on other threads. The flag is written before the matching UI update is posted.
     */
    public volatile boolean processing = false;
    /**
     * Bound to the main looper, so posted UI changes and the timeout run on the main thread
     * whichever thread calls setProcessing.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());


    /** 处理超时后恢复界面 */
    public final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (processing) {
                    Log.w("PukInputDialog", "Processing timeout, restoring UI");

                    setProcessing(false);
                }
            } catch (Exception e) {
            }
        }
    };

    public PukInputDialog(Context context) {
        super(context, StyleIds.pukInputDialog);
        // setupViews must run before the lines below, because it is what assigns
        // remainingAttemptsView.
        setupViews();

        // 显示剩余次数
        if (remainingAttemptsView != null) {
            // The attempts count passed to the format string is the constant 10, so the text does
            // not reflect any value read at runtime.
            String text = getContext().getString(StringIds.pukRemainingAttempts, 10);
            remainingAttemptsView.setText(text);
            // 尝试设置为橙色
            try {
                remainingAttemptsView.setTextColor(0xFFFF8800);
            } catch (Exception e) {
            }
        }
    }

    public final void setupViews() {
        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflated with a null root, so the layout's own root layout params are ignored; the
        // window attributes set below decide the sizing.
        View view = LayoutInflater.from(getContext()).inflate(LayoutRes.pukInputDialog, null);
        setContentView(view);
        
        // The back key and touches outside the dialog do not close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        pukInput = view.findViewById(ViewIds.pukInput);
        newPinInput = view.findViewById(ViewIds.newPinInput);
        confirmPinInput = view.findViewById(ViewIds.confirmPinInput);
        remainingAttemptsView = view.findViewById(ViewIds.remainingAttemptsText);
        confirmButton = view.findViewById(ViewIds.confirmButton);
        // The view with the cancel-button id is used as the help button: clicking it posts the
        // help text and leaves this dialog open.
        helpButton = view.findViewById(ViewIds.cancelButton);

        if (confirmButton != null) {
            confirmButton.setOnClickListener(v -> {
                // All three values are trimmed before the checks, so " 12345678 " passes as an
                // 8-character PUK.
                String puk = pukInput != null ? pukInput.getText().toString().trim() : "";
                String newPin = newPinInput != null ? newPinInput.getText().toString().trim() : "";
                String confirmPin = confirmPinInput != null ? confirmPinInput.getText().toString().trim() : "";

                if (TextUtils.isEmpty(puk)) {
                    Toast.makeText(getContext(), getContext().getString(StringIds.pukEmpty), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Checks run in order and stop at the first failure: empty PUK, PUK length not
                // exactly 8, new PIN shorter than 4, mismatch. For example, PUK "1234567" shows
                // the length message. Only lengths are checked, not which characters are used.
                if (puk.length() != 8) {
                    Toast.makeText(getContext(), getContext().getString(StringIds.pukLengthInvalid), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(newPin) || newPin.length() < 4) {
                    Toast.makeText(getContext(), getContext().getString(StringIds.newPinInvalid), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!newPin.equals(confirmPin)) {
                    Toast.makeText(getContext(), getContext().getString(StringIds.pinMismatch), Toast.LENGTH_SHORT).show();
                    return;
                }

                // 将回调转移到工作线程执行
                if (callback != null) {
                    // The flag is set synchronously here, but the button change is posted and so
                    // is applied after this click handler returns.
                    setProcessing(true);
                    // A new thread is started for each submission, so unlockWithPuk does not run
                    // on the main thread.
                    new Thread(() -> submitPuk(puk, newPin)).start();
                }
            });
        }

        // 帮助按钮
        if (helpButton != null) {
            helpButton.setOnClickListener(v -> {
                // 显示帮助信息
                MessageDialogs.postDialog(getContext(), getContext().getString(StringIds.pukHelp));
            });
        }
    }

    /** 在工作线程中提交 PUK 与新 PIN */
    public final void submitPuk(String puk, String newPin) {
        try {
            // Any exception here, such as a failed cast or a null activity, is logged and
            // swallowed, which leaves processing true until timeoutTask runs.
            PukCallback pukCallback = (PukCallback) callback;
            Log.d("PukInputActivity", "PUK entered, attempting to unlock...");
            SimUnlockController simUnlocker = pukCallback.activity.controller;
            // With no controller, the method returns silently and the UI waits for the timeout.
            if (simUnlocker != null) {
                simUnlocker.unlockWithPuk(puk, newPin);
            }
        } catch (Exception e) {
            Log.e("PukInputDialog", "onPukConfirmed exception", e);
        }
    }
    
    /** 设置处理中状态 */
    public final void setProcessing(final boolean processing) {
        // The flag is written immediately while the view changes are posted, so this may be called
        // from any thread.
        this.processing = processing;
        try {
            handler.post(() -> {
                try {
                    if (confirmButton != null) {
                        if (processing) {
                            confirmButton.setEnabled(false);
                            confirmButton.setText(getContext().getString(StringIds.processing));
                            // 启动超时定时器
                            handler.removeCallbacks(timeoutTask);

                            handler.postDelayed(timeoutTask, 30000);
                        } else {
                            confirmButton.setEnabled(true);
                            confirmButton.setText(getContext().getString(StringIds.confirm));
                            // 移除超时定时器
                            handler.removeCallbacks(timeoutTask);

                        }
                    }
                } catch (Exception e) {
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public final void show() {
        // 兜底：重复 show 防护
        if (!isShowing()) {
            super.show();
        }
    }
}
