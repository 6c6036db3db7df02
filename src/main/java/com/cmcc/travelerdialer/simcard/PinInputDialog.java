/*
 * Full-screen, non-cancelable dialog that takes a PIN and passes it to
 * SimUnlockController.unlockWithPin on a background thread. Pressing confirm puts the dialog into
 * a processing state that disables the button. That state ends when a caller invokes
 * setProcessing(false), or after a 30-second timeout posted on the main-thread handler. The
 * attempts label is read from SerialUsbService.instance at construction, after the first layout
 * pass, and on each show; it turns red at one attempt or fewer and orange otherwise. Cancel checks
 * the service's USB state and may refuse; otherwise it notifies the listener and dismisses. Both
 * buttons cast the listener to PinCancelHandler.
 */
package com.cmcc.travelerdialer.simcard;

import res.LayoutRes;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;

import app.simcard.ui.PinCancelHandler;
import app.simcard.ui.PinConfirmCallback;

import app.stk.ui.SimUnlockController;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.travelerdialer.manager.UsbDeviceController;
import com.cmcc.travelerdialer.service.SerialUsbService;

/** PIN输入弹窗 */
public class PinInputDialog extends Dialog {
    private EditText mEtPin;
    private TextView mTvConfirm;
    private TextView mTvCancel;
    private TextView mTvRemainingAttempts;
    private PinConfirmCallback mOnPinConfirmListener;
    private ViewGroup mContentRoot; // 根容器

    /**
     * volatile because setProcessing writes it on the caller's thread, while the timeout runnable
     * reads it on the main thread.
     */
    private volatile boolean mProcessing = false;
    /**
     * Bound to the main looper, so the button updates posted by setProcessing run on the UI thread
     * whichever thread calls it.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * 30000 ms, so a PIN attempt that never reports back re-enables the button after 30 seconds.
     */
    private final int PROCESSING_TIMEOUT_MS = 30000;
    /**
     * The runnable checks mProcessing first, so a timeout that fires after processing has already
     * ended changes nothing.
     */
    private final Runnable mProcessingTimeoutRunnable = () -> {
        try {
            if (mProcessing) {
                Log.w("PinInputDialog", "Processing timeout, restoring UI");
                setProcessing(false);
            }
        } catch (Exception ignored) {}
    };

    /**
     * Leaves the attempts label to the deferred post in init and to show, which both read the
     * service.
     */
    public PinInputDialog(Context context) {
        super(context, StyleIds.pin_input_dialog);
        init();
    }
    
    public PinInputDialog(Context context, int attemptsRemaining) {
        super(context, StyleIds.pin_input_dialog);
        init();
        // The passed count is shown at once; the post queued in init and show later overwrite it
        // with the value read from the service.
        updateRemainingAttempts(attemptsRemaining);
    }
    
    /**
     * 获取剩余尝试次数 - 直接从SerialUsbService.instance获取
     */
    private int getRemainingAttempts() {
        SerialUsbService service = SerialUsbService.instance;
        // The value is read fresh on every call with no caching; with no service instance the
        // label reads 3.
        return service != null ? service.pinAttemptsLeft : 3;
    }

    private void init() {
        // Must come before setContentView, because Android rejects window feature requests after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null parent drops the root's XML layout params; the window attributes
        // set below decide the size instead.
        View view = inflater.inflate(LayoutRes.dialog_pin_input, null);
        setContentView(view);
        
        // With both set to false, neither the back key nor outside taps close the dialog; only the
        // buttons or code can.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background with MATCH_PARENT width and height lets the layout's
            // own drawing fill the screen.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        // 初始化控件
        mEtPin = view.findViewById(ViewIds.et_pin);
        mTvConfirm = view.findViewById(ViewIds.tv_confirm);
        mTvCancel = view.findViewById(ViewIds.tv_cancel);

        // 获取剩余尝试次数文本视图
        mTvRemainingAttempts = view.findViewById(ViewIds.tv_remaining_attempts);
        
        // 获取根容器
        try {
            mContentRoot = view.findViewById(ViewIds.content_root);
        } catch (Exception ignored) { mContentRoot = null; }
        
        // 设置按钮点击监听
        if (mTvConfirm != null) mTvConfirm.setOnClickListener(v -> {
            // trim makes a whitespace-only entry count as empty; a missing EditText gives an empty
            // string, which shows the same toast.
            String password = mEtPin != null ? mEtPin.getText().toString().trim() : "";
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(getContext(), "请输入PIN码", Toast.LENGTH_SHORT).show();
            } else if (mOnPinConfirmListener != null) {
                // Entering processing before the thread starts disables the button, so a second
                // tap cannot launch another unlock.
                setProcessing(true);
                final String pwd = password;
                // The unlock runs off the UI thread. This thread never clears processing itself,
                // so the button stays disabled until setProcessing(false) is called or the timeout
                // fires.
                new Thread(() -> {
                    try {
                        // A listener that is not a PinCancelHandler throws ClassCastException
                        // here; it is caught and logged below, and no unlock happens.
                        PinCancelHandler listener = (PinCancelHandler) mOnPinConfirmListener;
                        Log.d("PinInputActivity", "PIN entered, attempting to unlock...");
                        SimUnlockController controller = listener.activity.controller;
                        if (controller != null) {
                            controller.unlockWithPin(pwd);
                        }
                    } catch (Exception ex) {
                        Log.e("PinInputDialog", "onPinConfirmed exception", ex);
                    }
                }).start();
            }
        });
        
        if (mTvCancel != null) mTvCancel.setOnClickListener(v -> {
            // USB设备已就绪时不允许取消PIN输入
            SerialUsbService service = SerialUsbService.instance;
            // Cancel is refused only when the service exists, serviceRunning is clear (UsbEventHandler
            // clears it when a device is ready and sets it on detach), and the USB controller reports
            // ready. Without a service, cancel always proceeds.
            if (service != null && !service.serviceRunning) {
                UsbDeviceController usbController = service.usbController;
                if (usbController != null && usbController.isUsbReady()) {
                    // Refusing returns before the listener call and dismiss, so the dialog stays
                    // up with the typed PIN intact.
                    MessageDialogs.postDialog(getContext(), getContext().getString(StringIds.pin_cancel_not_allowed));
                    return;
                }
            }
            // This cast is not wrapped in a try, so a listener of another type would throw from
            // the click handler before dismiss.
            if (mOnPinConfirmListener != null) {
                ((PinCancelHandler) mOnPinConfirmListener).onPinCancelled();
            }
            dismiss();
        });
        
        // 延迟设置剩余尝试次数，确保布局完成后再获取
        try {
            // view.post runs after the view is attached and laid out, so the label is forced
            // visible and given the service's current count at that point.
            view.post(() -> {
                int remainingAttempts = getRemainingAttempts();
                if (mTvRemainingAttempts != null) {
                    mTvRemainingAttempts.setVisibility(View.VISIBLE);
                    // bringToFront raises the label in its parent's drawing order, so siblings in
                    // the full-screen layout draw beneath it.
                    mTvRemainingAttempts.bringToFront();
                }
                
                updateRemainingAttempts(remainingAttempts);
            });
        } catch (Exception e) {
        }
    }
    
    public void clearPinInput() {
        // 清空PIN输入框
        if (mEtPin != null) {
            mEtPin.setText("");
            // Focus returns to the field so the user can retype straight away after a cleared
            // attempt.
            mEtPin.requestFocus();
        }
    }
    
    public void setOnPinConfirmListener(PinConfirmCallback listener) {
        mOnPinConfirmListener = listener;
    }

    /**
     * mProcessing changes at once on the calling thread, while the button change happens later on
     * the main thread.
     */
    public void setProcessing(boolean processing) {
        mProcessing = processing;
        try {
            mUiHandler.post(() -> {
                try {
                    if (mTvConfirm != null) {
                        if (processing) {
                            mTvConfirm.setEnabled(false);
                            mTvConfirm.setText("处理中...");
                            // Removing before posting restarts the 30-second window on a repeated
                            // setProcessing(true) instead of stacking timeouts.
                            mUiHandler.removeCallbacks(mProcessingTimeoutRunnable);
                            mUiHandler.postDelayed(mProcessingTimeoutRunnable, PROCESSING_TIMEOUT_MS);
                        } else {
                            mTvConfirm.setEnabled(true);
                            mTvConfirm.setText("确定");
                            // Leaving processing cancels the pending timeout, so it cannot fire
                            // against a later attempt.
                            mUiHandler.removeCallbacks(mProcessingTimeoutRunnable);
                        }
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }
    
    @Override
    public void show() {
        // Calling show on a visible dialog does nothing, including not refreshing the attempt
        // count.
        if (!isShowing()) {
            Log.d("PinInputDialog", "Showing PIN input dialog");
            super.show();
            
            // 确保剩余尝试次数显示
            int remainingAttempts = getRemainingAttempts();
            
            updateRemainingAttempts(remainingAttempts);
            
            // 显示后再次确保剩余尝试次数可见
            try {
                if (mTvRemainingAttempts != null) {
                    mTvRemainingAttempts.setVisibility(View.VISIBLE);
                    mTvRemainingAttempts.bringToFront();
                    // requestLayout and invalidate make the label measure and draw again after its
                    // visibility and z-order change.
                    mTvRemainingAttempts.requestLayout();
                    mTvRemainingAttempts.invalidate();
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * 更新剩余尝试次数显示
     */
    public void updateRemainingAttempts(int attemptsRemaining) {
        
        // 如果mTvRemainingAttempts为null，尝试重新查找
        if (mTvRemainingAttempts == null) {
            try {
                // If the field is still null, it is looked up through the dialog and then through
                // the window's decor view.
                mTvRemainingAttempts = findViewById(ViewIds.tv_remaining_attempts);
            } catch (Exception e) {
            }
            
            // 如果还是找不到，尝试从根视图查找
            if (mTvRemainingAttempts == null) {
                try {
                    View rootView = getWindow() != null ? getWindow().getDecorView() : null;
                    if (rootView != null) {
                        mTvRemainingAttempts = rootView.findViewById(ViewIds.tv_remaining_attempts);
                    }
                } catch (Exception e) {
                }
            }
        }
        
        if (mTvRemainingAttempts != null) {
            mTvRemainingAttempts.setText("剩余尝试次数：" + attemptsRemaining);
            
            // 根据剩余尝试次数设置颜色
            try {
                // For example, 2 shows orange, while 1, 0 or any negative value shows red.
                if (attemptsRemaining <= 1) {
                    mTvRemainingAttempts.setTextColor(getContext().getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    mTvRemainingAttempts.setTextColor(getContext().getResources().getColor(android.R.color.holo_orange_dark));
                }
            } catch (Exception e) {
                // 如果颜色资源不存在，使用默认颜色
                if (attemptsRemaining <= 1) {
                    // These literal ARGB colours are used only when loading the framework colour
                    // resource throws.
                    mTvRemainingAttempts.setTextColor(0xFFFF0000); // 红色
                } else {
                    mTvRemainingAttempts.setTextColor(0xFFFF8800); // 橙色
                }
            }
        } else {
            // A missing label is only logged; the caller sees no error.
            Log.w("PinInputDialog", "updateRemainingAttempts: tv_remaining_attempts is still null");
        }
    }
}
