/*
 * Shows the PUK entry dialog over the lock screen and connects it to the shared
 * SimUnlockController singleton. showPukDialog creates the dialog once, attaches a PukCallback,
 * and installs a lambda as the controller's pukCallback. The lambda toasts the controller's
 * message and clears the dialog's processing state. On success it dismisses the dialog and
 * finishes; on failure it clears all three fields and shows the dialog again. onUsbDetached
 * reports a device error and removes the task, and onDestroy clears pukCallback and unregisters
 * the detach receiver.
 */
package com.cmcc.travelerdialer.simcard;

import res.LayoutRes;

import app.simcard.ui.PukCallback;
import app.simcard.ui.PukUsbDetachReceiver;

import app.stk.ui.PukInputDialog;
import app.stk.ui.SimUnlockController;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cmcc.travelerdialer.manager.DialerLocaleManager;

/**
 * PUK输入Activity
 */
public class PukInputActivity extends Activity {
    public PukInputDialog pukDialog;
    public SimUnlockController controller;
    public PukUsbDetachReceiver usbDetachReceiver;

    /**
     * 处理USB拔出事件
     */
    public void onUsbDetached() {
        // USB拔出时更新控制器状态
        if (controller != null) {
            // The controller is updated before the dialog closes and the task is removed, the same
            // order PinInputActivity uses.
            controller.cancelUnlockNotification(getApplicationContext());
            controller.updateState(SimUnlockController.SIM_STATE_DEVICE_ERROR, "DEVICE detach");
        }
        // 关闭PUK弹窗
        if (pukDialog != null && pukDialog.isShowing()) {
            pukDialog.dismiss();
            pukDialog = null;
        }
        // 结束Activity并移除所在任务
        finishAndRemoveTask();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this activity and its dialog resolve through the locale-wrapped context.
        Context wrappedContext = DialerLocaleManager.getInstance().wrapContext(newBase);
        super.attachBaseContext(wrappedContext);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(LayoutRes.activity_puk_input);
        
        // 确保Activity可以在锁屏时显示
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        
        // 解除锁屏
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            // With a null callback the result of the dismiss request is not observed.
            keyguardManager.requestDismissKeyguard(this, null);
        }
        
        // Must be assigned before showPukDialog, which writes controller.pukCallback without a
        // null check.
        controller = SimUnlockController.getInstance();
        
        // 创建并显示PUK输入弹窗
        showPukDialog();

        // 动态注册USB拔出监听
        IntentFilter filter = new IntentFilter("com.cmcc.pwsim.ACTION_USB_DEVICE_DETACHED_UI");
        usbDetachReceiver = new PukUsbDetachReceiver(this);
        // The receiver is registered only after the dialog is already showing.
        registerReceiver(usbDetachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    

    /**
     * Does nothing once pukDialog has been cleared by success, detach or destroy; otherwise it
     * empties the PUK, new PIN and confirmation fields and focuses the PUK field.
     */
    public void resetAndShowDialog() {
        if (pukDialog != null) {
            if (pukDialog.pukInput != null) pukDialog.pukInput.setText("");
            if (pukDialog.newPinInput != null) pukDialog.newPinInput.setText("");
            if (pukDialog.confirmPinInput != null) pukDialog.confirmPinInput.setText("");
            if (pukDialog.pukInput != null) pukDialog.pukInput.requestFocus();
            pukDialog.show();
        }
    }
    
    public void showPukDialog() {
        // The dialog and both callbacks are built only on the first call; later calls just show
        // the existing dialog.
        if (pukDialog == null) {
            pukDialog = new PukInputDialog(this);
            pukDialog.callback = new PukCallback(this);
            // Replaces any pukCallback the singleton already holds; the lambda keeps this activity
            // reachable until onDestroy sets it to null.
            controller.pukCallback = (success, msg) -> {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                // Dialog work goes through runOnUiThread, so the controller may invoke the
                // callback from a non-UI thread.
                runOnUiThread(() -> {
                    try {
                        if (pukDialog != null) pukDialog.setProcessing(false);
                    } catch (Exception ignored) {}
                });
                if (success) {
                    // PUK解锁成功，关闭Activity
                    android.util.Log.d("PukInputActivity", "PUK unlock successful, finishing activity");
                    runOnUiThread(() -> {
                        if (pukDialog != null && pukDialog.isShowing()) {
                            pukDialog.dismiss();
                            pukDialog = null;
                        }
                        // The dismiss comes before finish in the same runnable, so onDestroy later
                        // finds pukDialog already null.
                        finish(); // 关闭Activity
                    });
                } else {
                    android.util.Log.w("PukInputActivity", "PUK unlock failed: " + msg);
                    // PUK解锁失败，保持Activity并重新显示弹窗
                    runOnUiThread(this::resetAndShowDialog);
                }
            };
        }
        pukDialog.show();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            // Drops the singleton's reference to the lambda that captures this activity.
            controller.pukCallback = null;
        }
        if (pukDialog != null && pukDialog.isShowing()) {
            pukDialog.dismiss();
            pukDialog = null;
        }
        try {
            // If unregistering throws, the exception is swallowed and the reference is left set.
            if (usbDetachReceiver != null) {
                unregisterReceiver(usbDetachReceiver);
                usbDetachReceiver = null;
            }
        } catch (Exception e) {
        }
    }
}
