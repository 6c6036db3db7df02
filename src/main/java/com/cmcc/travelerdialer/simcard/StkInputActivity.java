/*
 * Shows an STK prompt over the lock screen, with its kind taken from the "stk_mode" extra; a
 * missing or blank mode finishes immediately. Only "get_input" opens an editable
 * StkPinInputDialog; any other mode opens a confirm-only dialog with a 30-second auto-dismiss
 * value. Results come back through the StkController singleton: resultCallback and
 * callbackActivity are set together under the session lock, and the lambda hops to the UI thread
 * to run handleResult. onDestroy clears them only if this instance still owns them. In input mode,
 * back is refused while the STK-controlled timer has time left.
 */
package com.cmcc.travelerdialer.simcard;

import res.LayoutRes;

import app.simcard.ui.StkUsbDetachReceiver;

import app.stk.ui.SimResultCallback;
import app.stk.ui.StkController;
import app.stk.ui.StkPinInputDialog;
import app.simcard.ui.StkResponseCallback;

import app.telephony.MessageDialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * STK输入Activity
 */
public class StkInputActivity extends Activity {
    private static final String TAG = "StkInputActivity";

    public StkPinInputDialog stkDialog;
    public StkController session;
    public StkUsbDetachReceiver usbDetachReceiver;
    public boolean waitingForResult = false;

    // 输入模式（get_input）vs 确认模式
    public boolean inputMode = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_stk_input);

        // 设置锁屏显示和解锁
        setShowWhenLocked(true);
        setTurnScreenOn(true);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(this, null);
        }

        session = StkController.getInstance();

        // ========== 读取 Intent 参数 ==========
        String mode = getIntent().getStringExtra("stk_mode");
        // Returning here leaves stkDialog and usbDetachReceiver null; onDestroy's null checks
        // cover this early finish.
        if (mode == null || mode.trim().isEmpty()) {
            Log.w(TAG, "STK mode is empty, finish activity");
            finish();
            return;
        }

        // Only an exact "get_input" enables input mode; "display_text" and any other value take
        // the confirm path.
        inputMode = "get_input".equals(mode);
        // The mode string is passed to the response callback, so that callback knows which STK
        // command it is answering.
        stkDialog = new StkPinInputDialog(this, new StkResponseCallback(this, mode));

        // ========== 注册结果回调 ==========
        SimResultCallback cb = (success, errorMessage) -> {
            // mode is captured so handleResult can treat a display_text failure differently from
            // the other modes.
            runOnUiThread(() -> handleResult(success, mode, errorMessage));
        };

        if (session != null) {
            // Locking on the session makes the callback and the owning activity change together;
            // onDestroy uses the same lock.
            synchronized (session) {
                session.resultCallback = cb;
                session.callbackActivity = this;
            }
        }

        // ========== 显示界面 ==========
        String dialogTitle = getIntent().getStringExtra("stk_dialog_title");
        String promptText = getIntent().getStringExtra("stk_prompt_text");

        if (!inputMode) {
            // 无输入模式（确认/显示）：等待用户操作
            waitingForResult = false;

            // With no prompt extra, "display_text" gets its own confirmation text and every other
            // confirm mode gets a generic one.
            String promptLabel = (promptText != null && !promptText.isEmpty()) ? promptText :
                ("display_text".equals(mode) ? "请确认提示信息" : "请确认操作");
            if (dialogTitle != null && !dialogTitle.isEmpty()) {
                stkDialog.confirmOnly = true;
                // An empty title extra is treated like a missing one and passed as null.
                stkDialog.show(dialogTitle, promptLabel, /* autoDismissMs= */30000L);
            } else {
                stkDialog.confirmOnly = true;
                stkDialog.show(null, promptLabel, /* autoDismissMs= */30000L);
            }
        } else {
            // 输入模式（get_input）：等待用户输入
            String promptLabel = (promptText != null && !promptText.isEmpty()) ? promptText : "请输入密码";
            if (dialogTitle != null && !dialogTitle.isEmpty()) {
                stkDialog.confirmOnly = false;
                // Input mode passes 0 instead of the 30000 ms used by confirm mode.
                stkDialog.show(dialogTitle, promptLabel, 0L);
            } else {
                stkDialog.confirmOnly = false;
                stkDialog.show(null, promptLabel, 0L);
            }
            
        }
        

        // ========== USB拔出监听 ==========
        IntentFilter filter = new IntentFilter("com.cmcc.pwsim.ACTION_USB_DEVICE_DETACHED_UI");
        usbDetachReceiver = new StkUsbDetachReceiver(this);
        // From API 33 a runtime receiver needs an export flag; older releases use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbDetachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbDetachReceiver, filter);
        }
    }

    /**
     * 处理STK操作结果
     */
    public void handleResult(boolean success, String mode, String errorMessage) {
        // Success in any mode closes the dialog and finishes.
        if (success) {
            // 成功：关闭自身
            if (stkDialog != null) stkDialog.dismissDialog();
            finish();
                
        } else {
            // A display_text failure allows no retry: the dialog closes, any message is posted,
            // and the activity finishes.
            if ("display_text".equals(mode)) {
                // Display Text：关闭弹窗并结束
                if (stkDialog != null) stkDialog.dismissDialog();

                // 提示用户
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    MessageDialogs.postDialog(this, errorMessage);
                }

                finish();
                return;
            }
            // 恢复弹窗状态并清空输入
            if (stkDialog != null) {
                // For other modes the dialog returns to an editable state with the input cleared,
                // and an AlertDialog shows the error or a default message.
                stkDialog.setProcessing(false);
                if (stkDialog.inputField != null) {
                    stkDialog.inputField.setText("");
                    stkDialog.inputField.requestFocus();
                }
            }

            // 显示错误提示
            new android.app.AlertDialog.Builder(this)
                .setTitle("STK登录失败")
                .setMessage(errorMessage != null && !errorMessage.isEmpty()
                    ? errorMessage
                    : "操作失败，请重试")
                .setPositiveButton("确定", null)
                .show();

        }
    }

    @Override
    public void onBackPressed() {
        // 输入模式下且 CSIN 未收到时，禁止退出，提示等待
        if (inputMode && session != null && session.timerControlledByStk) {
            // Time left is the deadline minus the current time, clamped at 0; with the deadline
            // 75,500 ms away, remainingSec = (75500 + 999) / 1000 = 76, shown as 1 minute 16
            // seconds.
            long remainingMs = !session.timerControlledByStk ? 0L
                : Math.max(0L, session.stkTimerDeadlineMs - System.currentTimeMillis());
            // Once the deadline has passed, the flag is cleared and the press goes through, so
            // later presses skip this check.
            if (remainingMs > 0) {
                long remainingSec = ((!session.timerControlledByStk ? 0L
                    : Math.max(0L, session.stkTimerDeadlineMs - System.currentTimeMillis())) + 999) / 1000;
                String message;
                if (remainingSec <= 0) {
                    message = "当前会话即将结束，请等待 ^CSIN: 0, 0 后再操作";
                } else {
                    message = "当前STK会话未结束，请等待约" +
                        (remainingSec / 60) + "分" + (remainingSec % 60) + "秒（收到 ^CSIN: 0, 0 后）再操作";
                }
                MessageDialogs.postDialog(this, message);
                return;
            }
            // 超时已到，解除锁定
            session.timerControlledByStk = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 清除控制器的回调和activity引用
        if (session != null) {
            synchronized (session) {
                // The identity check stops an older instance from unhooking a newer activity that
                // has since taken over the callback.
                if (session.callbackActivity == this) {
                    session.resultCallback = null;
                    session.callbackActivity = null;
                }
            }
        }

        if (stkDialog != null) {
            // dismissDialog is called without checking whether the dialog is showing, and the
            // reference is then dropped.
            stkDialog.dismissDialog();
            stkDialog = null;
        }

        try {
            // If unregistering throws, the exception is swallowed and the reference is left set.
            if (usbDetachReceiver != null) {
                unregisterReceiver(usbDetachReceiver);
                usbDetachReceiver = null;
            }
        } catch (Exception ignored) {}

    }
}
