/*
 * Tracks one headset-like Bluetooth device for the app and reports Bluetooth changes to registered
 * listeners and to LiveData. A process-wide singleton holds the application context, the adapter,
 * and the current headset device and name. A broadcast receiver, registered by start() and removed
 * by stop(), updates that state from adapter, link, bond, SCO and the app's own grant broadcasts,
 * then passes each event to every BluetoothListener. updateConnectedHeadset asks the HEADSET and
 * A2DP profile proxies for an already connected device and answers through a callback.
 * isBluetoothHeadset decides what counts as a headset, and on Android 12+ name lookups fall back
 * to placeholders when BLUETOOTH_CONNECT is not granted.
 */
package com.cmcc.travelerdialer.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cmcc.travelerdialer.ui.BluetoothPermissionActivity;

import app.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class BluetoothController {
    private static final String TAG = "BluetoothController:CMCC_DEVICE";
    /**
     * Created lazily by getInstance and never cleared, so all callers share one receiver, one
     * listener list and one cached headset.
     */
    private static BluetoothController instance;
    
    /**
     * Holds the application context, so the singleton keeps no Activity alive; it is used for
     * receiver registration, permission checks and profile proxies.
     */
    private final Context context;
    /**
     * Stays null when the system returns no BluetoothManager; updateConnectedHeadset then only
     * reports the cached name.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Cached name of the current headset. It is written both directly and through
     * setConnectedHeadsetName, so it can differ from the LiveData value; the BOND_BONDED case
     * updates only this field.
     */
    private String connectedHeadsetName;
    /**
     * Device that the disconnect handler compares against to decide whether the headset left.
     */
    private BluetoothDevice connectedHeadset;
    /**
     * Listeners are notified in registration order; addListener skips any listener already present
     * by equals.
     */
    private final List<BluetoothListener> listeners = new ArrayList<>();
    private final BroadcastReceiver bluetoothReceiver;
    /**
     * Keeps start() and stop() idempotent, because unregistering a receiver that is not registered
     * throws.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Headset disconnects and setScoStatus post to it; SCO broadcasts only go to listeners.
     */
    private MutableLiveData<Boolean> scoStatusLiveData = new MutableLiveData<>();

    // LiveData for reactive programming
    private final MutableLiveData<String> connectedHeadsetNameLiveData = new MutableLiveData<>();

    //侦听器接口
    public interface OnHeadsetUpdateListener {
        /**
         * Receives the cached headset name, which may be null when nothing is known.
         */
        void onHeadsetUpdated(String headsetName);
    }

    /**
     * Callbacks run from the receiver's onReceive and from the delayed refresh posted to the main
     * looper.
     */
    public interface BluetoothListener {
        void onScoAudioStateChanged(int state);
        void onBluetoothStateChanged(int state);
        void onBluetoothToggleWithConnectedDevice(String deviceName);
        void onHeadsetConnected(BluetoothDevice device);
        void onHeadsetDisconnected(BluetoothDevice device);
        void onBluetoothBond(String name);
    }

    /**
     * Private so that getInstance is the only way to build one; the adapter is looked up once here
     * and never refreshed.
     */
    private BluetoothController(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        bluetoothReceiver = createBluetoothReceiver();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context passed to any
     * later call is ignored.
     */
    public static synchronized BluetoothController getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothController(context);
        }
        return instance;
    }

    public void addListener(BluetoothListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BluetoothListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registers at most once; a second call does nothing until stop() succeeds.
     */
    public void start() {
        if (!isReceiverRegistered) {
            registerBluetoothReceiver();
            isReceiverRegistered = true;
        }
    }

    /**
     * If unregistering throws, the flag stays true, so start() will not register again.
     */
    public void stop() {
        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(bluetoothReceiver);
                isReceiverRegistered = false;
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering bluetooth receiver", e);
            }
        }
    }

    // 检查蓝牙连接权限
    public boolean hasBluetoothPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31; below that, this returns
        // true without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == 
                PackageManager.PERMISSION_GRANTED;
        }
        // 低版本直接返回true
        return true;
    }

    // 请求蓝牙权限
    public void requestBluetoothPermission(Context activityContext) {
        // Does nothing when permission is already held.
        if (!hasBluetoothPermission()) {
            // 在Android 12及以上版本，需要通过BluetoothPermissionActivity申请动态权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(activityContext, BluetoothPermissionActivity.class);
                // Starting an Activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                if (!(activityContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                activityContext.startActivity(intent);
                return;
            }
            
            // 在Android 12以下版本，通过广播请求授予权限
            Intent grantIntent = new Intent("com.cmcc.travelerdialer.GRANT_BLUETOOTH");
            // Limits delivery to this app's package, where the receiver's GRANT_BLUETOOTH case
            // handles it.
            grantIntent.setPackage(activityContext.getPackageName());
            activityContext.sendBroadcast(grantIntent);
        }
    }

    /**
     * Gives the same answer as hasBluetoothPermission.
     */
    public boolean checkConnectedBluetoothPermission() {
        // 检查是否有BLUETOOTH_CONNECT权限(Android 12及以上版本)
        return hasBluetoothPermission();
    }

    /**
     * Tries, in order: null device gives null; no permission on Android 12+ gives the placeholder;
     * the non-empty name; on API 30+ the non-empty alias; else the last four address characters,
     * so an address ending in AA:BB gives "Bluetooth Device A:BB". Any SecurityException or other
     * exception also gives the placeholder.
     */
    private String getDeviceName(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        
        try {
            // Android 12及以上版本需要权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!hasBluetoothPermission()) {
                    // 没有权限时返回未知设备
                    return "未知设备";
                }
            }
            
            // 尝试获取设备名称
            String name = device.getName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
            
            // 如果设备名称为空，尝试获取设备别名
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String alias = device.getAlias();
                if (alias != null && !alias.isEmpty()) {
                    return alias;
                }
            }
            
            // 如果都获取不到，使用设备地址的一部分作为标识
            return "Bluetooth Device " + device.getAddress().substring(device.getAddress().length() - 4);
            
        } catch (SecurityException e) {
            Log.e(TAG, "获取蓝牙设备名称权限不足", e);
            return "未知设备";
        } catch (Exception e) {
            Log.e(TAG, "获取蓝牙设备名称时发生异常", e);
            return "未知设备";
        }
    }

    /**
     * onReceive wraps all handling in one try, so an exception in any case is logged and the
     * broadcast is dropped.
     */
    private BroadcastReceiver createBluetoothReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    // Null for broadcasts with no device extra, such as adapter state, SCO and
                    // grant broadcasts; the device cases below check for it.
                    BluetoothDevice tempDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final BluetoothDevice device = tempDevice;
                    if (action == null) {
                        return;
                    }
                    // Registered actions with no case below, such as connection state and pairing
                    // requests, are only logged.
                    Log.d(TAG, "onReceive: " + action);
                    switch (action) {
                        case "com.cmcc.travelerdialer.GRANT_BLUETOOTH":
                            // BluetoothPermissionActivity's grant: a headset that is already
                            // connected can be looked up now, as when the adapter turns on.
                            updateConnectedHeadset(headsetName -> {
                                if (headsetName != null && !headsetName.isEmpty()) {
                                    notifyBluetoothToggleWithConnectedDevice(headsetName);
                                }
                            });
                            break;

                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            // Falls back to BluetoothAdapter.ERROR when the extra is missing, and
                            // listeners receive that value unchanged.
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            notifyBluetoothStateChanged(state);
                            if (state == BluetoothAdapter.STATE_ON) {
                                // Runs the profile query on the main thread 2000 ms after
                                // STATE_ON, rather than inside onReceive.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    updateConnectedHeadset(new OnHeadsetUpdateListener() {
                                        @Override
                                        public void onHeadsetUpdated(String headsetName) {
                                            DebugLog.logWithValue("onHeadsetUpdated: ", headsetName, TAG);
                                            if (headsetName != null && !headsetName.isEmpty()) {
                                                notifyBluetoothToggleWithConnectedDevice(headsetName);
                                            }
                                        }
                                    });
                                }, 2000); // 延迟2000ms后刷新已连接设备
                            } 
                            // 当蓝牙关闭时清除连接信息
                            else if (state == BluetoothAdapter.STATE_OFF) {
                                // Clears the device, the name and the LiveData together, so
                                // observers see null as soon as the adapter is off.
                                connectedHeadset = null;
                                connectedHeadsetName = null;
                                setConnectedHeadsetName(null);
                            }
                            break;

                        case BluetoothDevice.ACTION_ACL_CONNECTED:
                            // 当有蓝牙设备连接时，检查是否是头戴设备
                            if (device != null) {
                                try {
                                    // 检查是否是蓝牙头戴设备
                                    if (isBluetoothHeadset(device)) {
                                        connectedHeadset = device;
                                        connectedHeadsetName = getDeviceName(device);
                                        setConnectedHeadsetName(connectedHeadsetName);
                                        notifyHeadsetConnected(device);
                                    } else {
                                        Log.d(TAG, "Connected device is not a headset: " + getDeviceName(device));
                                    }
                                } catch (SecurityException e) {
                                    Log.e(TAG, "Security exception while processing ACL connected", e);
                                }
                            } else {
                                Log.w(TAG, "ACL connected but device is null");
                            }
                            break;

                        case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                            if (device == null) {
                                break;
                            }
                            // BluetoothDevice equality is by address, so this matches the stored
                            // headset even through a different object.
                            boolean wasHeadset = connectedHeadset != null && connectedHeadset.equals(device);
                            // Also clears state when any headset-like device disconnects while a
                            // name is cached, even if it is not the stored device.
                            boolean isHeadset = connectedHeadsetName != null && isBluetoothHeadset(device);
                            
                            // 只有在断开连接的设备确实是音频设备时才清除连接信息
                            if (wasHeadset || isHeadset) {
                                connectedHeadset = null;
                                connectedHeadsetName = null;
                                setConnectedHeadsetName(null);
                                // A lost headset also ends SCO audio as far as observers of
                                // scoStatusLiveData can tell.
                                setScoStatus(false);
                                notifyHeadsetDisconnected(device);
                            }
                            break;

                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                            // 蓝牙绑定状态变化
                            if (device != null) {
                                // Falls back to BluetoothDevice.ERROR, which matches no case
                                // below, so the broadcast is only logged.
                                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                                Log.d(TAG, "BOND_STATE_CHANGED: " + device.getAddress() + " -> " + bondState);

                                switch (bondState) {
                                    case BluetoothDevice.BOND_BONDED:
                                        Log.d(TAG, "Device bonded successfully: " + getDeviceName(device));

                                        // Updates the cached device and name field but not the
                                        // LiveData, then reports the name through onBluetoothBond.
                                        if (isBluetoothHeadset(device)) {
                                            connectedHeadset = device;
                                            connectedHeadsetName = getDeviceName(device);
                                            notifyBluetoothBond(connectedHeadsetName);
                                        }
                                        break;
                                    case BluetoothDevice.BOND_BONDING:
                                        Log.d(TAG, "Device bonding in progress: " + getDeviceName(device));
                                        break;
                                    case BluetoothDevice.BOND_NONE:
                                        Log.d(TAG, "Device bond removed: " + getDeviceName(device));
                                        break;
                                }
                            }
                            break;

                        case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                            Log.d(TAG, "ACTION_SCO_AUDIO_STATE_UPDATED");
                            // Uses -1 when the extra is absent; the raw value goes to listeners.
                            int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                            notifyScoAudioStateChanged(scoState);
                            // 这里不设置scoStatusLiveData
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in Bluetooth broadcast receiver", e);
                }
            }
        };
    }

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);  // SCO音频状态变化监听
        filter.addAction("com.cmcc.travelerdialer.GRANT_BLUETOOTH");
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while system
        // broadcasts are still delivered.
        ContextCompat.registerReceiver(context, bluetoothReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each notify helper walks the listener list on the caller's thread, in registration order.
     */
    private void notifyBluetoothStateChanged(int state) {
        for (BluetoothListener listener : listeners) {
            listener.onBluetoothStateChanged(state);
        }
    }

    private void notifyBluetoothToggleWithConnectedDevice(String headsetName) {
        for (BluetoothListener listener : listeners) {
            listener.onBluetoothToggleWithConnectedDevice(headsetName);
        }
    }

    private void notifyBluetoothBond(String headsetName) {
        for (BluetoothListener listener : listeners) {
            listener.onBluetoothBond(headsetName);
        }
    }

    private void notifyHeadsetConnected(BluetoothDevice device) {
        for (BluetoothListener listener : listeners) {
            listener.onHeadsetConnected(device);
        }
    }

    private void notifyHeadsetDisconnected(BluetoothDevice device) {
        for (BluetoothListener listener : listeners) {
            listener.onHeadsetDisconnected(device);
        }
    }

    private void notifyScoAudioStateChanged(int state) {
        for (BluetoothListener listener : listeners) {
            listener.onScoAudioStateChanged(state);
        }
    }

    /**
     * Without an adapter or permission, answers at once with the cached name. Otherwise it
     * requests HEADSET and A2DP proxies with one shared listener, so the callback can run twice,
     * once for each profile that connects, in the order the system delivers them.
     */
    public void updateConnectedHeadset(OnHeadsetUpdateListener listener) {
        if (bluetoothAdapter == null) {
            connectedHeadsetName = connectedHeadsetName != null ? connectedHeadsetName : null;
            if (listener != null) {
                listener.onHeadsetUpdated(connectedHeadsetName);
            }
            return;
        }

        if (!hasBluetoothPermission()) {
            connectedHeadsetName = connectedHeadsetName != null ? connectedHeadsetName : null;
            if (listener != null) {
                listener.onHeadsetUpdated(connectedHeadsetName);
            }
            return;
        }

        // Shared by both proxy requests; each connection checks its own profile's devices.
        BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Other profiles skip the lookup but still receive the callback and have their
                // proxy closed.
                if (profile == BluetoothProfile.HEADSET || profile == BluetoothProfile.A2DP) {
                    try {
                        // 直接检查当前已连接的设备
                        List<BluetoothDevice> devices = proxy.getConnectedDevices();
                        if (!devices.isEmpty()) {
                            // Only the first connected device is examined; any others on the same
                            // profile are ignored.
                            BluetoothDevice device = devices.get(0);
                            if (isBluetoothHeadset(device)) {
                                connectedHeadset = device;
                                // An existing non-empty name is kept even if this device differs,
                                // so the cached name may refer to an earlier headset.
                                if (connectedHeadsetName == null || connectedHeadsetName.isEmpty()) {
                                    connectedHeadsetName = getDeviceName(device);
                                    setConnectedHeadsetName(connectedHeadsetName);
                                }
                            } else {
                                connectedHeadsetName = connectedHeadsetName != null ? connectedHeadsetName : null;
                            }
                        } else {
                            connectedHeadsetName = connectedHeadsetName != null ? connectedHeadsetName : null;
                        }
                    } catch (SecurityException e) {
                        connectedHeadsetName = connectedHeadsetName != null ? connectedHeadsetName : null;
                    } catch (Exception e) {
                        connectedHeadsetName = connectedHeadsetName != null ? connectedHeadsetName : null;
                    }
                }
                // Reports the cached name whether or not this profile found a device, so it may be
                // null or a previous value.
                if (listener != null) {
                    listener.onHeadsetUpdated(connectedHeadsetName);
                }
                try {
                    // Each proxy is closed right after use; a later refresh requests fresh ones.
                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                } catch (Exception e) {
                    Log.e(TAG, "Error closing profile proxy", e);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // Only logged; cached state is not cleared here.
                Log.d(TAG, "Bluetooth profile service disconnected");
            }
        };

        try {
            // 分别获取HEADSET和A2DP代理
            bluetoothAdapter.getProfileProxy(
                context, 
                profileListener, 
                BluetoothProfile.HEADSET
            );
            // If this request throws after the HEADSET request succeeded, the callback can receive
            // both null and a later profile result.
            bluetoothAdapter.getProfileProxy(
                context, 
                profileListener, 
                BluetoothProfile.A2DP
            );
            
            
        } catch (SecurityException e) {
            Log.e(TAG, "Security exception while getting profile proxy", e);
            // A failing proxy request reports null rather than the cached name.
            if (listener != null) {
                listener.onHeadsetUpdated(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while getting profile proxy", e);
            if (listener != null) {
                listener.onHeadsetUpdated(null);
            }
        }
    }

    /**
     * Exposes a read-only view; only setConnectedHeadsetName posts to it.
     */
    public LiveData<String> getConnectedHeadsetNameLiveData() {
        return connectedHeadsetNameLiveData;
    }

    public void setConnectedHeadsetName(String name) {
        this.connectedHeadsetName = name;
        // postValue may be called from any thread; if several values are posted before the main
        // thread runs, observers see only the last one.
        connectedHeadsetNameLiveData.postValue(name);
    }

    /**
     * Checks, in order: null device or missing Android 12+ permission gives false; a name match
     * gives true; else the major class AUDIO_VIDEO, UNCATEGORIZED or WEARABLE gives true. Name
     * checks are substring matches, so a name like "Repair Tool" matches through "air".
     */
    public boolean isBluetoothHeadset(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        
        // 权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermission()) {
            return false;
        }
        
        // May be null, in which case only the name can make the device a headset.
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        String deviceName = null;
        
        try {
            deviceName = device.getName();
        } catch (SecurityException e) {
            Log.w(TAG, "Cannot get device name due to permission", e);
        }

        // 通过设备名称判断
        if (deviceName != null) {
            String lowerCaseName = deviceName.toLowerCase();
            // All terms are matched on the lowercased name except "AR", which is matched
            // case-sensitively on the original, so "RADAR" matches but "radar" does not.
            if (lowerCaseName.contains("headset") || 
                lowerCaseName.contains("headphone") || 
                lowerCaseName.contains("earphone") || 
                lowerCaseName.contains("audio") ||
                lowerCaseName.contains("glass") ||
                deviceName.contains("AR") ||
                lowerCaseName.contains("wear") ||
                lowerCaseName.contains("smartglass") ||
                lowerCaseName.contains("nreal") ||
                lowerCaseName.contains("air") ||
                lowerCaseName.contains("starv") ||
                lowerCaseName.contains("xreal") ||
                lowerCaseName.contains("rokid") ||
                lowerCaseName.contains("viture") ||
                lowerCaseName.contains("lynx") ||
                lowerCaseName.contains("meta") ||
                lowerCaseName.contains("quest")) {
                return true;
            }
        }

        // 通过蓝牙设备类型判断
        if (bluetoothClass != null) {
            // Consulted only when no name term matched.
            int deviceClass = bluetoothClass.getMajorDeviceClass();

            // AUDIO_VIDEO设备类型
            if (deviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                bluetoothClass.getDeviceClass();
                // 如果是音频视频设备，默认认为可能是头戴设备
                return true;
            }

            // UNCATEGORIZED设备类型 (未分类设备)
            if (deviceClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
                return true;
            }

            // WEARABLE设备类型 (可穿戴设备)
            if (deviceClass == BluetoothClass.Device.Major.WEARABLE) {
                return true;
            }
        }

        if (bluetoothClass != null && deviceName == null) {
            int deviceClass = bluetoothClass.getMajorDeviceClass();
            if (deviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the field, which may differ from getConnectedHeadsetNameLiveData because some writes
     * skip the LiveData.
     */
    public String getConnectedHeadsetName() {
        return connectedHeadsetName;
    }

    /**
     * Returns the mutable instance, so callers can also set values on it directly.
     */
    public MutableLiveData<Boolean> getScoStatus() {
        return scoStatusLiveData;
    }

    public void setScoStatus(Boolean status) {
        // Posts asynchronously; null is passed through like any other value.
        scoStatusLiveData.postValue(status);
    }

}
