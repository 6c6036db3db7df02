/*
 * Tracks a USB serial device from attach to detach and tells a listener when it can be connected
 * or is gone. start registers a receiver for attach, detach and a custom grant action, then checks
 * for a device that is already plugged in. Missing permission is requested through the controller.
 * A main-thread poll runs as a fallback alongside the grant broadcast, and whichever sees the
 * grant first notifies the controller, the listener and CallApi. The receiver and the handler both
 * run on the main thread, so the flags are only touched there. stop cancels polling and
 * unregisters the receiver.
 */
package com.cmcc.travelerdialer.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialProber;

import app.log.DebugLog;

import java.util.List;

public class UsbLifecycleCoordinator {

    /**
     * Callbacks for a device that is ready to open, or for no usable device.
     */
    public interface UsbLifecycleListener {
        void onUsbReadyToConnect(UsbDevice device);
        void onUsbDisconnected();
    }

    private static final String TAG = "UsbLifecycleCoordinator";

    // Poll interval and retry count used while waiting for the user to grant USB access
    private static final int PERMISSION_CHECK_INTERVAL_MS = 300;
    private static final int MAX_PERMISSION_CHECK_RETRY = 12; // 3.6s in total

    private final Context context;
    private final UsbDeviceController usbDeviceController;
    private final UsbLifecycleListener listener;

    /**
     * Uses the main looper so poll runs share a thread with receiver callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver usbReceiver;
    /**
     * Makes start a no-op when already registered, and stops stop from unregistering twice.
     */
    private boolean registered = false;

    /**
     * When false, a poll run that was already posted exits at once.
     */
    private boolean permissionCheckRunning = false;
    private int permissionCheckRetry = 0;
    private UsbDevice pendingPermissionDevice = null;
    // Set when polling has already handled the grant of the current request
    private boolean grantHandledByPolling = false;

    public UsbLifecycleCoordinator(Context context, UsbDeviceController usbDeviceController, UsbLifecycleListener listener) {
        // Keeps the application context, which is why any activity start needs
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.usbDeviceController = usbDeviceController;
        this.listener = listener;
    }

    /**
     * Returns true only when the top task's top activity, or its base activity if the top is
     * missing, matches the fixed package and class. Any missing piece or exception gives false.
     */
    private boolean isHostMainInForeground() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            // Only the single most recent task is checked.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks == null || tasks.isEmpty()) {
                return false;
            }
            ActivityManager.RunningTaskInfo topTask = tasks.get(0);
            ComponentName top = null;
            if (topTask != null) {
                top = topTask.topActivity;
            }
            if (top == null && topTask != null) {
                top = topTask.baseActivity;
            }
            if (top == null) {
                return false;
            }
            String topPkg = top.getPackageName();
            String topCls = top.getClassName();
            Log.d(TAG, "package:" + topPkg + " ." + "class:" + topCls);
            return "com.cmcc.pandawander".equals(topPkg) && "com.cmcc.pandawander.MainActivity".equals(topCls);
        } catch (Exception e) {
            Log.w(TAG, "isHostMainInForeground check failed", e);
            return false;
        }
    }

    /**
     * Brings the fixed external activity forward after a grant. REORDER_TO_FRONT reuses a running
     * instance instead of stacking a new one. Failures are only logged.
     */
    private void launchHostMainAfterUsbGrant() {
        try {
            if (isHostMainInForeground()) {
                Log.d(TAG, "Host main already foreground, skip relaunch: com.cmcc.pandawander.MainActivity");
                return;
            }
            Intent launch = new Intent();
            launch.setClassName("com.cmcc.pandawander", "com.cmcc.pandawander.MainActivity");
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(launch);
            Log.d(TAG, "Launched host main after USB grant: com.cmcc.pandawander.MainActivity");
        } catch (Exception e) {
            Log.w(TAG, "Failed to launch host main after USB grant", e);
        }
    }

    /**
     * If the ready callback throws, the listener is told the device is disconnected, so it is not
     * left thinking a connection is underway.
     */
    private void notifyReadyToConnect(UsbDevice device) {
        if (listener == null) {
            return;
        }
        try {
            listener.onUsbReadyToConnect(device);
        } catch (Exception e) {
            // Fall back to the disconnected state when the connect callback fails
            Log.e(TAG, "onUsbReadyToConnect failed", e);
            if (listener != null) {
                listener.onUsbDisconnected();
            }
        }
    }

    /**
     * Poll step: checks the pending device, or the first supported device if none is pending.
     * Retry starts at 0. The first run is immediate, and each failed run increments it. The
     * twelfth failure reaches 12 and stops. That is 12 checks about 3.3 s apart end to end, with
     * eleven 300 ms waits.
     */
    private final Runnable permissionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!permissionCheckRunning) return;

            UsbDevice dev = pendingPermissionDevice;
            if (dev == null) {
                dev = findDevice();
            }
            if (dev != null && usbDeviceController.checkUsbPermission(dev)) {
                Log.d(TAG, "USB permission detected by polling fallback");
                stopPermissionCheck();
                // Set after stopPermissionCheck because stop never clears this flag. The grant
                // broadcast that arrives later is then skipped once.
                grantHandledByPolling = true;
                usbDeviceController.onPermissionGranted(dev);
                notifyReadyToConnect(dev);
                CallApi.notifyUsbAccessPermissionResult(true);
                return;
            }

            permissionCheckRetry++;
            if (permissionCheckRetry >= MAX_PERMISSION_CHECK_RETRY) {
                Log.w(TAG, "USB permission polling timeout");
                // A timeout reports nothing to CallApi, and a late grant broadcast is still
                // handled normally.
                stopPermissionCheck();
                return;
            }

            mainHandler.postDelayed(this, PERMISSION_CHECK_INTERVAL_MS);
        }
    };

    /**
     * A new request resets the device, counter and flag even while polling runs. The run that is
     * already scheduled picks up the new values, so no second post is made.
     */
    private void startPermissionCheck(UsbDevice device) {
        pendingPermissionDevice = device;
        permissionCheckRetry = 0;
        grantHandledByPolling = false;
        if (permissionCheckRunning) {
            return;
        }
        permissionCheckRunning = true;
        mainHandler.post(permissionCheckRunnable);
    }

    /**
     * Leaves grantHandledByPolling alone, so a success found by polling still suppresses the
     * matching broadcast.
     */
    private void stopPermissionCheck() {
        permissionCheckRunning = false;
        pendingPermissionDevice = null;
        permissionCheckRetry = 0;
        mainHandler.removeCallbacks(permissionCheckRunnable);
    }

    /**
     * A null device means disconnected, and a permitted device means ready. Otherwise permission
     * is requested and polling begins. Unlike requestUsbAccessPermission, this path sends no
     * CallApi result when permission already exists.
     */
    private void tryConnect(UsbDevice device) {
        if (device == null) {
            if (listener != null) {
                listener.onUsbDisconnected();
            }
            return;
        }

        if (usbDeviceController.checkUsbPermission(device)) {
            notifyReadyToConnect(device);
            return;
        }

        Log.d(TAG, "No USB permission, requesting");
        usbDeviceController.requestUsbPermission(device);
        startPermissionCheck(device);
    }

    /**
     * Returns null when the USB service is unavailable or no supported device is found.
     */
    public UsbDevice findDevice() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }
        return UsbSerialProber.findFirstSupportedDevice(manager);
    }

    /**
     * Entry point that always ends in a CallApi result, either at once (false for null, true if
     * already permitted) or later through polling or the grant broadcast.
     */
    public void requestUsbAccessPermission(UsbDevice device) {
        if (device == null) {
            CallApi.notifyUsbAccessPermissionResult(false);
            return;
        }

        if (usbDeviceController.checkUsbPermission(device)) {
            Log.d(TAG, "USB already permitted, notify ready");
            notifyReadyToConnect(device);
            CallApi.notifyUsbAccessPermissionResult(true);
            return;
        }

        Log.d(TAG, "Request USB access permission (CallApi)");
        usbDeviceController.requestUsbPermission(device);
        startPermissionCheck(device);
    }

    /**
     * Repeated calls do nothing until stop runs.
     */
    public void start() {
        if (registered) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Custom grant action that carries EXTRA_PERMISSION_GRANTED and possibly the device.
        filter.addAction("com.cmcc.travelerdialer.GRANT_USB");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                DebugLog.logWithPrefix("USB Action: ", action, TAG);
                UsbManager manager = (UsbManager) UsbLifecycleCoordinator.this.context.getSystemService(Context.USB_SERVICE);
                // Null is handled per action: attach ignores it, and grant falls back to
                // findDevice.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    if (device != null) {
                        Log.d(TAG, "USB device attached, productId: " + device.getProductId());
                        usbDeviceController.onDeviceAttached(device);
                        tryConnect(device);
                    }
                    return;
                }

                if ("com.cmcc.travelerdialer.GRANT_USB".equals(action)) {
                    // Consumes the flag so only one broadcast is skipped per success found by
                    // polling.
                    if (grantHandledByPolling) {
                        grantHandledByPolling = false;
                        Log.d(TAG, "USB grant already handled by polling fallback");
                        return;
                    }
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    UsbDevice resolved = device != null ? device : findDevice();

                    // Success requires both the granted extra and UsbManager confirming permission
                    // on the resolved device. Any other outcome stops polling and reports false.
                    if (!granted || manager == null || resolved == null || !manager.hasPermission(resolved)) {
                        Log.w(TAG, "USB permission denied or device missing, granted=" + granted);
                        stopPermissionCheck();
                        CallApi.notifyUsbAccessPermissionResult(false);
                        return;
                    }

                    Log.d(TAG, "USB permission granted by broadcast");
                    stopPermissionCheck();
                    usbDeviceController.onPermissionGranted(resolved);
                    notifyReadyToConnect(resolved);
                    // When this call returns false, the fixed external activity is brought forward
                    // instead.
                    boolean resultSentFromController = CallApi.notifyUsbAccessPermissionResult(true);
                    if (!resultSentFromController) {
                        launchHostMainAfterUsbGrant();
                    }
                    return;
                }

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(TAG, "USB device detached");
                    // Always dispose polling on detached event
                    stopPermissionCheck();
                    if (listener != null) {
                        listener.onUsbDisconnected();
                    }
                }
            }
        };

        // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps, while system USB broadcasts
        // still arrive.
        ContextCompat.registerReceiver(context, usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        registered = true;

        // A device plugged in before registration produced no attach broadcast, so it is handled
        // here. With no device, the listener gets an initial disconnected state.
        UsbDevice device = findDevice();
        if (device != null) {
            usbDeviceController.onDeviceAttached(device);
            tryConnect(device);
        } else {
            Log.d(TAG, "No USB device on start");
            if (listener != null) {
                listener.onUsbDisconnected();
            }
        }
    }

    public void stop() {
        // Polling is cancelled even when the receiver was never registered.
        stopPermissionCheck();
        if (!registered || usbReceiver == null) return;
        try {
            // An unregister failure is logged, and the fields are cleared anyway so start can
            // register again.
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            Log.w(TAG, "Error unregistering USB receiver", e);
        }
        usbReceiver = null;
        registered = false;
    }
}
