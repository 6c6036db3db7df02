/*
 * A settings screen with two switches stored in a private SharedPreferences file: local call
 * interpretation, which defaults to on, and secure call, which defaults to off. onCreate restores
 * both switches from storage before it attaches any listener. Each toggle then writes its flag at
 * once and shows a localized toast naming the new state. A failed save is logged through
 * ErrorLogUtils instead of crashing the screen.
 */
package com.cmcc.travelerdialer.ui;

import res.LayoutRes;
import res.StringIds;
import res.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.travelerdialer.api.ErrorLogUtils;
import com.cmcc.travelerdialer.manager.DialerLocaleManager;

/**
 * 功能：
 * - 呼叫设置面板（“本地呼叫同声传译”开关）
 * - 该设置通过 SharedPreferences 持久化，保存 key = KEY_LOCAL_INTERPRET（local_call_interpret）
 * - Switch 打开/关闭时提示用户当前状态
 * - 保留一个功能选项“保密通话”
 */
public class CallSettingActivity extends Activity {
    private static final String TAG = "CallSettingActivity";

    /**
     * Changing the file name or a key leaves the previously saved values unread, and each switch
     * falls back to its default.
     */
    private static final String PREF_NAME = "unisoc_prefs";
    private static final String KEY_LOCAL_INTERPRET = "local_call_interpret";
    private static final String KEY_SECURE_CALL_ENABLED = "secure_call_enabled";

    private Switch mSwitchLocalForward;
    private Switch mSwitchSecureCall;
    private TextView mTvTitle;
    private TextView mTvDesc;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.call_setting);

        mSwitchLocalForward = findViewById(ViewIds.switch_local_forward);
        mSwitchSecureCall = findViewById(ViewIds.switch_secure_call);
        mTvTitle = findViewById(ViewIds.tv_title);
        mTvDesc = findViewById(ViewIds.tv_desc);

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // On first launch, true is written explicitly so that the key exists in storage. apply()
        // updates the in-memory map at once, so the read just below already sees the value.
        if (!prefs.contains(KEY_LOCAL_INTERPRET)) {
            prefs.edit().putBoolean(KEY_LOCAL_INTERPRET, true).apply();
        }
        boolean isLocalForwardEnabled = prefs.getBoolean(KEY_LOCAL_INTERPRET, true);

        // The checked state is set before the listeners are attached, so restoring the saved state
        // causes no write, toast or log.
        mSwitchLocalForward.setChecked(isLocalForwardEnabled);
        // 读取“保密通话”开关状态
        boolean isSecureCallEnabled = prefs.getBoolean(KEY_SECURE_CALL_ENABLED, false);
        mSwitchSecureCall.setChecked(isSecureCallEnabled);

        mSwitchLocalForward.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                // apply() persists to disk asynchronously, while the secure-call switch below
                // writes synchronously.
                prefs.edit().putBoolean(KEY_LOCAL_INTERPRET, isChecked).apply();
                String msg = isChecked ? getString(StringIds.local_forward_enabled) : getString(StringIds.local_forward_disabled);
                Toast.makeText(CallSettingActivity.this, msg, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Set local_call_forward = " + isChecked);
            } catch (Exception e) {
                // A failure in the write, the string lookup or the toast is only logged; the
                // switch keeps its new position even if the stored flag did not change.
                ErrorLogUtils.logError(e, new StringBuilder("Failed to save local_forward flag: "), TAG);
            }
        });

        mSwitchSecureCall.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                // 使用 commit() 同步写入
                prefs.edit().putBoolean(KEY_SECURE_CALL_ENABLED, isChecked).commit();
                String msg = isChecked ? getString(StringIds.secure_call_enabled) : getString(StringIds.secure_call_disabled);
                Toast.makeText(CallSettingActivity.this, msg, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Set secure_call_enabled = " + isChecked);
            } catch (Exception e) {
                ErrorLogUtils.logError(e, new StringBuilder("Failed to save secure_call_enabled flag: "), TAG);
            }
        });
    }
}
