/*
 * Requests USB access for the device in the launching intent's "device" extra, then finishes
 * without showing anything. The system's answer arrives as a broadcast of the GRANT_USB action,
 * limited to this app's package.
 */
package com.cmcc.travelerdialer.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cmcc.travelerdialer.manager.DialerLocaleManager;

public class UsbPermissionActivity extends AppCompatActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UsbDevice usbDevice = getIntent().getParcelableExtra("device");
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        // From Android 12 a PendingIntent must declare mutability; FLAG_MUTABLE lets the system
        // add the device and grant result as extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 
            PendingIntent.FLAG_MUTABLE : 
            PendingIntent.FLAG_UPDATE_CURRENT;
        
        // 创建具体的 Intent（安全的方式）
        Intent explicitIntent = new Intent("com.cmcc.travelerdialer.GRANT_USB");
        explicitIntent.setPackage(getApplicationContext().getPackageName());
        
        PendingIntent pi = PendingIntent.getBroadcast(
            getApplicationContext(),
            (int) System.currentTimeMillis(),
            explicitIntent,  // 使用明确的 Intent
            flags);
        manager.requestPermission(usbDevice, pi);
        Log.d("UsbPermissionActivity", "onCreate");
        finish();
    }



}
