/*
 * Test screen that drives SIM PIN operations: refreshing status, switching the PIN lock on or off,
 * unlocking with a PIN or a PUK, and reading retry counts. Each action disables its control, calls
 * an asynchronous API with a callback, and uses runOnUiThread to re-enable the control and toast
 * the outcome. On success it also calls refreshSimStatus. refreshSimStatus feeds showSimStatus,
 * which then requests the lock status through a SimLockStatusCallback bound to this activity. The
 * first refresh is posted four seconds after onCreate.
 */
package com.cmcc.test;

import res.LayoutRes;
import res.StringIds;
import res.ViewIds;

import app.stk.ui.SimUnlockController;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.travelerdialer.api.CallApi;

import stk.SimLockStatusCallback;

public class SimLockTestActivity extends Activity {

    /**
     * Obtained once in onCreate and used by every handler, so no handler may run before onCreate
     * has assigned it.
     */
    public CallApi callApi;
    public TextView statusText;
    public Switch lockSwitch;
    public Button refreshButton;
    public EditText pinInput;
    public Button unlockPinButton;
    public EditText pukInput;
    public EditText newPinInput;
    public Button unlockPukButton;
    public TextView retryCountText;
    public Button retryCountButton;
    
    // 防止Switch状态恢复时触发回调
    public boolean switchInProgress = false;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(LayoutRes.activitySimLockTest);
        
        // 初始化CallApi实例
        callApi = CallApi.getInstance(this);
        
        // 初始化UI组件
        statusText = findViewById(ViewIds.statusText);
        lockSwitch = findViewById(ViewIds.lockSwitch);
        refreshButton = findViewById(ViewIds.refreshButton);
        pinInput = findViewById(ViewIds.pinInput);
        unlockPinButton = findViewById(ViewIds.unlockPinButton);
        pukInput = findViewById(ViewIds.pukInput);
        newPinInput = findViewById(ViewIds.newPinInput);
        unlockPukButton = findViewById(ViewIds.unlockPukButton);
        retryCountText = findViewById(ViewIds.retryCountText);
        retryCountButton = findViewById(ViewIds.retryCountButton);
        
        // 设置按钮点击监听器
        refreshButton.setOnClickListener(v -> {
            refreshSimStatus();
        });
        
        // If enableSimLock fails, the switch is reverted with setChecked, which fires this
        // listener again; switchInProgress is still true at that point, so the second call returns
        // early and no extra request is sent.
        lockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 如果正在程序化设置switch状态，直接返回，避免循环调用
            if (switchInProgress) {
                return;
            }
            
            switchInProgress = true;
            lockSwitch.setEnabled(false);
            
            Log.d("SimLockTestActivity", "Switch state changed to: " + isChecked);
            String actionText = isChecked ? "启用PIN功能" : "禁用PIN功能";
            Toast.makeText(SimLockTestActivity.this, "正在" + actionText + "...", Toast.LENGTH_SHORT).show();
            
            // The requested state and a fixed PIN go to the API; the callback may arrive off the
            // main thread, so all view work is wrapped in runOnUiThread.
            callApi.enableSimLock(isChecked, "1234", (result, success) -> {
                // 在 UI 线程更新 Toast 显示
                runOnUiThread(() -> {
                    if (success) {
                        Toast.makeText(SimLockTestActivity.this, actionText + "成功", Toast.LENGTH_SHORT).show();
                        refreshSimStatus();
                    } else {
                        Toast.makeText(SimLockTestActivity.this, actionText + "失败: " + result, Toast.LENGTH_SHORT).show();
                        // Setting the switch back to its previous state keeps it in step with the
                        // real lock after a failure.
                        lockSwitch.setChecked(!isChecked);
                    }
                    lockSwitch.setEnabled(true);
                    // The flag is cleared only after any revert, so the programmatic setChecked
                    // above is ignored by the listener.
                    switchInProgress = false;
                });
            });
        });
        
        unlockPinButton.setOnClickListener(this::onUnlockPinClick);
        
        unlockPukButton.setOnClickListener(v -> {
            String pukCode = pukInput.getText().toString().trim();
            String newPinCode = newPinInput.getText().toString().trim();
            
            // After trimming, the PUK must be exactly 8 characters; for example "1234567" is
            // rejected before any API call.
            if (pukCode.isEmpty() || pukCode.length() != 8) {
                Toast.makeText(SimLockTestActivity.this, getString(StringIds.invalidPuk), Toast.LENGTH_SHORT).show();
                return;
            }
            
            // The new PIN needs at least 4 characters; no upper bound or digit check is made here.
            if (newPinCode.isEmpty() || newPinCode.length() < 4) {
                Toast.makeText(SimLockTestActivity.this, getString(StringIds.invalidNewPin), Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 禁用按钮防止重复点击
            unlockPukButton.setEnabled(false);
            Toast.makeText(SimLockTestActivity.this, "正在解锁PUK...", Toast.LENGTH_SHORT).show();
            
            // The API's result string is toasted whether or not the unlock succeeded; only success
            // triggers a status refresh.
            callApi.unlockSimPuk(pukCode, newPinCode, (result, success) -> {
                // 在 UI 线程更新 Toast 显示
                runOnUiThread(() -> {
                    unlockPukButton.setEnabled(true);
                    Toast.makeText(SimLockTestActivity.this, result, Toast.LENGTH_LONG).show();
                    if (success) {
                        // 解锁成功后刷新SIM卡状态
                        refreshSimStatus();
                    }
                });
            });
        });
        
        // The button stays disabled until showRetryCounts re-enables it, so it stays greyed out if
        // getSimRetryCount never calls back.
        retryCountButton.setOnClickListener(v -> {
            // 禁用按钮防止重复点击
            retryCountButton.setEnabled(false);
            
            callApi.getSimRetryCount((pinRetryCount, pukRetryCount) -> {
                // 在 UI 线程更新显示
                runOnUiThread(() -> showRetryCounts(pinRetryCount, pukRetryCount));
            });
        });
        
        // 延迟4秒后刷新 SIM 卡状态
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            refreshSimStatus();
        }, 4000);
    }
    
    /**
     * Modem 使用临时异步回调：防重入、UI 恢复、解锁成功后刷新状态；结束后清空 pinCallback。
     */
    public final void onUnlockPinClick(View v) {
        // Only emptiness is checked; PIN length and format are left to the controller.
        String pinCode = pinInput.getText().toString().trim();
        if (pinCode.isEmpty()) {
            Toast.makeText(SimLockTestActivity.this, getString(StringIds.pinRequired), Toast.LENGTH_SHORT).show();
            return;
        }
        unlockPinButton.setEnabled(false);
        Toast.makeText(SimLockTestActivity.this, "正在解锁PIN...", Toast.LENGTH_SHORT).show();
        // When the shared controller is unavailable, the button is re-enabled and a message shown,
        // with no unlock attempted.
        SimUnlockController simPin = SimUnlockController.getInstance();
        if (simPin != null) {
            // The callback is installed before unlockWithPin is called so the result has a
            // receiver. The controller passes (success, result), which is reordered for
            // onPinUnlockResult.
            simPin.pinCallback = (success, result) -> runOnUiThread(() -> onPinUnlockResult(result, success, simPin));
            simPin.unlockWithPin(pinCode);
        } else {
            unlockPinButton.setEnabled(true);
            Toast.makeText(SimLockTestActivity.this, "SimPinController not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the UI thread. Clearing pinCallback at the end drops the controller's reference to
     * this activity's lambda once the result has been handled.
     */
    public final void onPinUnlockResult(String result, boolean success, SimUnlockController simPin) {
        unlockPinButton.setEnabled(true);
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        if (success) {
            refreshSimStatus();
        }
        simPin.pinCallback = null;
    }

    /**
     * Two-step refresh: the status callback leads to showSimStatus, which issues a second call for
     * the lock status.
     */
    public final void refreshSimStatus() {
        callApi.getSimStatus((status, isLocked) -> runOnUiThread(() -> showSimStatus(status, isLocked)));
    }

    /**
     * For example, status "READY" with isLocked true displays "SIM状态: READY (PIN已锁定)".
     */
    public final void showSimStatus(String status, boolean isLocked) {
        String statusMsg = "SIM状态: " + status;
        statusMsg += isLocked ? " (PIN已锁定)" : " (PIN未锁定)";
        statusText.setText(statusMsg);

        Log.d("SimLockTestActivity", "SIM Status: " + status + ", isLocked: " + isLocked);

        callApi.getSimLockStatus(new SimLockStatusCallback(this));
    }

    /**
     * Negative counts are shown as N/A. For example, (3, -1) gives a PIN line with 3 and a PUK
     * line "SIM PUK: N/A". Re-enabling the button here ends the disabled state set by its click
     * handler.
     */
    public final void showRetryCounts(int pinRetryCount, int pukRetryCount) {
        retryCountButton.setEnabled(true);

        StringBuilder message = new StringBuilder();
        if (pinRetryCount >= 0) {
            message.append("SIM PIN 剩余次数: " + pinRetryCount);
        } else {
            message.append("SIM PIN: N/A");
        }
        message.append("\n");
        if (pukRetryCount >= 0) {
            message.append("SIM PUK 剩余次数: " + pukRetryCount);
        } else {
            message.append("SIM PUK: N/A");
        }
        String finalMessage = message.toString();
        retryCountText.setText(finalMessage);
        Toast.makeText(this, finalMessage, Toast.LENGTH_SHORT).show();
    }
}
