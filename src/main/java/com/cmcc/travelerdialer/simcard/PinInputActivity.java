/*
 * Shows the PIN entry dialog over the lock screen and connects it to the shared
 * SimUnlockController singleton. onCreate builds a PinInputDialog seeded with the attempt count
 * from SerialUsbService, or 3 when there is no service instance. It attaches a PinCancelHandler as
 * the dialog's listener and a PinResultCallback as the controller's pinCallback, then registers a
 * receiver for the detach action. onUsbDetached reports a device error to the controller, drops
 * the dialog and removes the task. onDestroy clears pinCallback and unregisters the receiver,
 * undoing what onCreate installed on shared objects.
 */
package com.cmcc.travelerdialer.simcard;

import res.LayoutRes;

import app.simcard.ui.PinCancelHandler;
import app.simcard.ui.PinResultCallback;
import app.simcard.ui.PinUsbDetachReceiver;

import app.stk.ui.SimUnlockController;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.cmcc.travelerdialer.manager.DialerLocaleManager;
import com.cmcc.travelerdialer.service.SerialUsbService;

/**
 * PIN输入Activity
 */
public class PinInputActivity extends Activity {
    private static final String TAG = "PinInputActivity";
    public PinInputDialog pinDialog;
    /**
     * PinInputDialog reads this field through the listener's activity reference to run
     * unlockWithPin, so it must be assigned before the user can press confirm.
     */
    public SimUnlockController controller;
    public PinUsbDetachReceiver usbDetachReceiver;
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before super.attachBaseContext, so resources this activity
        // and its dialogs load resolve through the locale-wrapped context.
        Context wrappedContext = DialerLocaleManager.getInstance().wrapContext(newBase);
        super.attachBaseContext(wrappedContext);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(LayoutRes.activity_pin_input);
        
        // 确保Activity可以在锁屏时显示
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        
        // 解除锁屏
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // With a null callback the result of the dismiss request is not observed; on a secure
        // keyguard the system still asks the user to authenticate first.
        if (keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(this, null);
        }
        
        controller = SimUnlockController.getInstance();
        
        // 创建并显示PIN输入弹窗
        if (pinDialog == null) {
            // PinInputDialog.getRemainingAttempts uses the same fallback of 3, so its own later
            // refreshes agree with this value when the service is absent.
            int attemptsRemaining = 3;
            com.cmcc.travelerdialer.service.SerialUsbService service = com.cmcc.travelerdialer.service.SerialUsbService.instance;
            if (service != null) {
                attemptsRemaining = service.pinAttemptsLeft;
            }
            // The confirm button does nothing until a listener is set. The pinCallback assignment
            // overwrites whatever callback the singleton held before, and it stays in place until
            // onDestroy sets it to null.
            pinDialog = new PinInputDialog(this, attemptsRemaining);
            
            // 设置PIN确认监听器
            pinDialog.setOnPinConfirmListener(new PinCancelHandler(this));
            
            // 设置PIN解锁结果回调
            controller.pinCallback = new PinResultCallback(this);
        }
        pinDialog.show();

        // 监听USB拔出广播
        IntentFilter filter = new IntentFilter("com.cmcc.pwsim.ACTION_USB_DEVICE_DETACHED_UI");
        usbDetachReceiver = new PinUsbDetachReceiver(this);
        // From API 33, receivers registered at runtime need an export flag; RECEIVER_NOT_EXPORTED
        // keeps the broadcast limited to this app's own senders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbDetachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbDetachReceiver, filter);
        }
    }


    
    /**
     * 处理USB拔出事件
     */
    public void onUsbDetached() {
        // USB拔出时更新控制器状态
        if (controller != null) {
            // The controller is told about the detach (notification cancelled, state set to
            // SIM_STATE_DEVICE_ERROR) before any UI is torn down.
            controller.cancelUnlockNotification(getApplicationContext());
            controller.updateState(SimUnlockController.SIM_STATE_DEVICE_ERROR, "DEVICE detach");
        }

        // USB拔出时关闭PIN弹窗
        try {
            // The dismiss is wrapped so that an exception from it is logged, the reference is
            // still cleared, and finishAndRemoveTask still runs.
            if (pinDialog != null) {
                if (pinDialog.isShowing()) {
                    pinDialog.dismiss();
                }
                pinDialog = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "dismiss pin dialog on USB detach", e);
            pinDialog = null;
        }
        
        // 结束Activity并移除所在任务
        finishAndRemoveTask();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the singleton's reference to the callback built with this activity, so the
        // controller no longer holds it after destruction.
        if (controller != null) {
            controller.pinCallback = null;
        }
        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
            pinDialog = null;
        }
        // If unregistering throws, the exception is swallowed and the reference is left set.
        try {
            if (usbDetachReceiver != null) {
                unregisterReceiver(usbDetachReceiver);
                usbDetachReceiver = null;
            }
        } catch (Exception e) {
        }
    }
}
