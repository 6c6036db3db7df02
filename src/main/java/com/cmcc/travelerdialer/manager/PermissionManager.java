/*
 * Checks and requests the permissions the dialer needs, split into runtime ("dynamic") permissions
 * granted through the system dialog and the draw-over-other-apps ("static") permission granted on
 * a settings page. getCallAndDialpadDynamicPermissions builds the runtime set from the running API
 * level. The dynamic has-all, denied and request methods all check that set against the
 * application context. Denied lists can be turned into Chinese labels for the UI through
 * getPermissionDisplayName. Request methods need an Activity to show the dialog, while the overlay
 * request only opens the settings page.
 */
package com.cmcc.travelerdialer.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 权限管理器
 * @Summary: 负责 App 权限的校验与主动申请，统一管理动态/静态权限
 */
public class PermissionManager {

    /**
     * 悬浮窗静态权限类型标识
     */
    public static final String STATIC_OVERLAY = "overlay";
    private final Context appContext; // Application 级 Context，避免持有 Activity

    public PermissionManager(Context context) {
        // Only the application context is kept, so the manager can be held past any Activity that
        // created it; work bound to an Activity takes an Activity argument instead.
        this.appContext = context.getApplicationContext();
    }

    /**
     * 获取当前通话 + 拨号盘相关的动态权限数组
     *
     * <p>根据系统版本追加权限项。
     *
     * @return 动态权限数组
     */
    public String[] getCallAndDialpadDynamicPermissions() {
        // The set depends on the API level: below 33 it is empty, on 33 it holds only
        // notifications, and on 34 or later it holds four entries. An empty set makes
        // hasAllDynamicPermissions true and the denied lists empty.
        List<String> permissions = new ArrayList<>(8);
        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Android 14+ 前台服务权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING);
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE);
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE);
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * 获取界面展示用的未授权动态权限名称
     *
     * @return 未授权动态权限显示名称数组
     */
    public String[] getDeniedDynamicPermissionDisplayNames() {
        // Each denied permission is mapped in order, so index i of the result labels index i of
        // getDeniedDynamicPermissions.
        String[] denied = getDeniedDynamicPermissions();
        String[] displayNames = new String[denied.length];
        for (int i = 0; i < denied.length; i++) {
            displayNames[i] = getPermissionDisplayName(denied[i]);
        }
        return displayNames;
    }

    /**
     * 获取当前未授予的动态权限列表
     *
     * @return 未授权动态权限数组
     */
    public String[] getDeniedDynamicPermissions() {
        List<String> denied = new ArrayList<>();
        // Each call rebuilds the set and rechecks every grant, so the result reflects grants made
        // since the last call.
        for (String permission : getCallAndDialpadDynamicPermissions()) {
            if (ContextCompat.checkSelfPermission(appContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * 获取界面展示用的未授权静态权限名称
     *
     * @return 未授权静态权限显示名称数组
     */
    public String[] getDeniedStaticPermissionDisplayNames() {
        String[] denied = getDeniedStaticPermissions();
        String[] displayNames = new String[denied.length];
        for (int i = 0; i < denied.length; i++) {
            displayNames[i] = getPermissionDisplayName(denied[i]);
        }
        return displayNames;
    }

    /**
     * 获取当前未授予的静态权限列表
     *
     * @return 未授权静态权限数组
     */
    public String[] getDeniedStaticPermissions() {
        // Overlay is the only static permission, so the result is either empty or the single
        // STATIC_OVERLAY marker.
        boolean hasOverlay = hasOverlayPermission();
        if (hasOverlay) {
            return new String[0];
        }
        return new String[]{STATIC_OVERLAY};
    }

    /**
     * 获取权限的显示名称
     *
     * @param permission 权限标识
     * @return 权限显示名称
     */
    public String getPermissionDisplayName(String permission) {
        // The labels cover more permissions than the dynamic set requests, such as recording and
        // Bluetooth. Any other string, including null, is returned unchanged.
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return "录音";
        }
        if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
            return "蓝牙连接";
        }
        if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
            return "通知";
        }
        if (Manifest.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING.equals(permission)) {
            return "前台服务（远程消息）";
        }
        if (Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE.equals(permission)) {
            return "前台服务（连接设备）";
        }
        if (Manifest.permission.FOREGROUND_SERVICE_MICROPHONE.equals(permission)) {
            return "前台服务（麦克风）";
        }
        if (Manifest.permission.BLUETOOTH.equals(permission)) {
            return "蓝牙";
        }
        if (Manifest.permission.BLUETOOTH_ADMIN.equals(permission)) {
            return "蓝牙管理";
        }
        if (STATIC_OVERLAY.equals(permission)) {
            return "悬浮窗显示";
        }
        return permission;
    }

    /**
     * 判断是否已授予全部动态权限
     *
     * @return true 表示全部已授权
     */
    public boolean hasAllDynamicPermissions() {
        // Stops at the first missing permission; like the denied list, it treats an empty set as
        // fully granted.
        for (String permission : getCallAndDialpadDynamicPermissions()) {
            if (ContextCompat.checkSelfPermission(appContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否已授予全部静态权限
     *
     * @return true 表示全部已授权
     */
    public boolean hasAllStaticPermissions() {
        return hasOverlayPermission();
    }

    /**
     * 判断悬浮窗权限是否已授予
     *
     * @return true 表示已授权
     */
    public boolean hasOverlayPermission() {
        // Android 6.0+ 需要通过 Settings.canDrawOverlays() 判断是否允许在其他应用上层绘制
        return Settings.canDrawOverlays(appContext);
    }

    /**
     * 判断录音权限是否已授予
     *
     * @return true 表示已授权
     */
    public boolean hasRecordAudioPermission() {
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请全部动态权限
     *
     * @param activity    当前 Activity
     * @param requestCode 请求码
     * @return 1 表示已发起请求，-1 表示 activity 为空
     */
    public int requestAllDynamicPermissions(Activity activity, int requestCode) {
        // -1 signals a missing Activity. 1 only means the request was handed to the system, not
        // that anything was granted; the results arrive in the Activity's permission callback
        // under requestCode.
        if (activity == null) return -1;
        ActivityCompat.requestPermissions(activity,
                getCallAndDialpadDynamicPermissions(), requestCode);
        return 1;
    }

    /**
     * 申请当前未授权的动态权限
     *
     * @param activity    当前 Activity
     * @param requestCode 请求码
     * @return 1 表示已发起请求或无需请求，-1 表示 activity 为空
     */
    public int requestDeniedDynamicPermissions(Activity activity, int requestCode) {
        if (activity == null) return -1;
        String[] denied = getDeniedDynamicPermissions();
        // With nothing denied no dialog is shown, yet 1 is still returned, so callers cannot tell
        // this case from a request that was sent.
        if (denied.length == 0) return 1;
        ActivityCompat.requestPermissions(activity, denied, requestCode);
        return 1;
    }

    /**
     * 如未授予悬浮窗权限，跳转系统设置页面
     */
    public void requestOverlayPermissionIfNeeded() {
        if (hasOverlayPermission()) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + appContext.getPackageName()));
        // Starting an Activity from the application context rather than from an Activity requires
        // FLAG_ACTIVITY_NEW_TASK. The call returns at once, so the grant must be rechecked later
        // with hasOverlayPermission.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * 若未授权则申请录音权限
     *
     * @param activity    Activity实例
     * @param requestCode 权限回调请求码
     * @return 1表示发起请求或已授予，-1表示activity为空
     */
    public int requestRecordAudioPermission(Activity activity, int requestCode) {
        if (activity == null) return -1;
        // An existing grant returns 1 without showing a dialog, the same result as a request that
        // was sent.
        if (hasRecordAudioPermission()) {
            return 1;
        }
        ActivityCompat.requestPermissions(activity, 
                new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        return 1;
    }
}
