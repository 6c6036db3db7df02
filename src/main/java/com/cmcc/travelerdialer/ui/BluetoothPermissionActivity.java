/*
 * Requests the Bluetooth connect permission on Android 12 (API 31) and above, and sends the
 * GRANT_BLUETOOTH broadcast once the permission is held, whether it was already held or was just
 * granted. The activity sets no layout and finishes itself on every path. It finishes at once on
 * older releases or when already granted, and otherwise finishes in the permission callback. A
 * denial sends nothing, so listeners can only tell that the permission is available, never that it
 * was refused.
 */
package com.cmcc.travelerdialer.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.cmcc.travelerdialer.manager.DialerLocaleManager;

/**
 * 权限请求Activity
 * 用于请求 BLUETOOTH_CONNECT 权限
 */
public class BluetoothPermissionActivity extends Activity {
    private static final String TAG = "BluetoothPermissionActivity:CMCC_DEVICE";
    /**
     * Matched in onRequestPermissionsResult, so results for any other request code leave the
     * activity open.
     */
    private static final int REQUEST_CODE_BLUETOOTH_PERMISSIONS = 1001;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context so this activity's resources resolve in the locale chosen through
        // DialerLocaleManager.
        super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android 12+ 需要请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permission = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_BLUETOOTH_PERMISSIONS);
            } else {
                // 已经有权限，发送广播通知可以继续
                Intent intent = new Intent("com.cmcc.travelerdialer.GRANT_BLUETOOTH");
                sendBroadcast(intent);
                finish();
            }
        } else {
            // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older releases finish
            // here without sending the broadcast.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_BLUETOOTH_PERMISSIONS) {
            // An empty grantResults array, as returned when the request is cancelled, counts as
            // denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "BLUETOOTH_CONNECT: " + (granted ? "granted" : "denied"));

            if (granted) {
                // 权限授予成功，发送广播通知
                Intent intent = new Intent("com.cmcc.travelerdialer.GRANT_BLUETOOTH");
                sendBroadcast(intent);
            }
            // Finishes on both outcomes; a denial is only logged.
            finish();
        }
    }
}
