/*
 * Handles USB detach and attach-ready events by changing fields of the SerialUsbService it was
 * given, and keeps no state of its own. On detach it broadcasts a UI intent, moves an active call
 * to state 6, stops the device monitor, releases the AT helper and audio socket, and resets the
 * IMS status. It then clears the SIM unlock controller, resets the USB controller, broadcasts
 * again and clears the phone number. On attach it opens the AT port and, only if that succeeds,
 * marks the AT channel ready and resets the PIN attempts to 3.
 */
package app.usb;

import app.modem.AtModemController;

import app.serial.SerialConnection;

import app.stk.ui.SimUnlockController;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import audio.usb.AudioController;
import audio.usb.DeviceMonitor;

import com.cmcc.travelerdialer.manager.CallStateManager;
import com.cmcc.travelerdialer.manager.ServiceStatusTracker;
import com.cmcc.travelerdialer.manager.UsbLifecycleCoordinator;
import com.cmcc.travelerdialer.service.SerialUsbService;

public final class UsbEventHandler implements UsbLifecycleCoordinator.UsbLifecycleListener {
    public final SerialUsbService service;

    public UsbEventHandler(SerialUsbService serialUsbService) {
        this.service = serialUsbService;
    }

    @Override
    public final void onUsbDisconnected() {
        SerialUsbService serialUsbService = this.service;
        serialUsbService.serviceRunning = true;
        // The first broadcast is limited to this app's package, and a failure only logs a warning
        // while teardown continues.
        try {
            Intent intent = new Intent("com.cmcc.pwsim.ACTION_USB_DEVICE_DETACHED_UI");
            intent.setPackage(serialUsbService.getPackageName());
            serialUsbService.sendBroadcast(intent);
            Log.d("SerialUsbServiceVENDOR_DEVICE_SERVICE", "Broadcasted USB detached UI intent (early)");
        } catch (Exception e) {
            Log.w("SerialUsbServiceVENDOR_DEVICE_SERVICE", "Failed to broadcast USB detached intent: " + e.getMessage());
        }
        // Only an active call is moved to state 6, and only then is the device monitor stopped.
        CallStateManager callStateManager = serialUsbService.callStateManager;
        if (callStateManager != null && callStateManager.isActiveCallState()) {
            serialUsbService.callStateManager.setState(6);
            DeviceMonitor deviceMonitor = serialUsbService.deviceMonitor;
            if (deviceMonitor != null) {
                deviceMonitor.stop();
            }
        }
        // AT and audio teardown need both helpers present. Any exception in this block, including
        // one from the SIM controller, is logged and skips the rest of the block but not the USB
        // controller reset below.
        try {
            AtModemController atHelper = serialUsbService.atHelper;
            if (atHelper != null && serialUsbService.audioController != null) {
                atHelper.release();
                AudioController audioController = serialUsbService.audioController;
                SerialConnection serialConnection = audioController.audioSocket;
                if (serialConnection != null) {
                    // A failed disconnect is logged, and the socket reference is cleared anyway.
                    try {
                        serialConnection.ioManager.disconnect();
                    } catch (Exception e) {
                        Log.e(AudioController.TAG, "Error disconnecting socket_audio", e);
                    }
                    audioController.audioSocket = null;
                }
                ServiceStatusTracker serviceStatusTracker = serialUsbService.serviceStatusTracker;
                if (serviceStatusTracker != null) {
                    serviceStatusTracker.setServiceStatus("IMS_STATUS:0,0,0");
                }
            }
            // getInstance may return null, in which case SIM cleanup is skipped.
            SimUnlockController simUnlockController = SimUnlockController.getInstance();
            if (simUnlockController != null) {
                // The unlock notification is cancelled with the app context before the state
                // update and again with null after it. The controller then drops its callbacks,
                // context and command sender and is forced to the device-error state named
                // UNKNOWN.
                simUnlockController.cancelUnlockNotification(serialUsbService.getApplicationContext());
                simUnlockController.updateState(SimUnlockController.SIM_STATE_DEVICE_ERROR, "DEVICE detach");
                simUnlockController.cancelUnlockNotification(null);
                simUnlockController.pinCallback = null;
                simUnlockController.pukCallback = null;
                simUnlockController.appContext = null;
                simUnlockController.simCommandSender = null;
                simUnlockController.simState = SimUnlockController.SIM_STATE_DEVICE_ERROR;
                simUnlockController.simStateName = "UNKNOWN";
                Log.d("SerialUsbServiceVENDOR_DEVICE_SERVICE", "SimPinController released due to USB device detached");
            }
        } catch (Exception e) {
            Log.e("SerialUsbServiceVENDOR_DEVICE_SERVICE", "Error while handling USB detach", e);
        }
        // These calls sit outside any try block, so an exception here reaches the caller and skips
        // the second broadcast and the phone-number clear.
        serialUsbService.usbController.onDisconnected();
        serialUsbService.usbController.clearCapabilityState();
        try {
            // Unlike the first broadcast, this intent has no package set.
            Intent intent = new Intent("com.cmcc.pwsim.ACTION_USB_DEVICE_DETACHED_UI");
            serialUsbService.sendBroadcast(intent);
            Log.d("SerialUsbServiceVENDOR_DEVICE_SERVICE", "Broadcasted USB detached UI intent");
        } catch (Exception e) {
            Log.w("SerialUsbServiceVENDOR_DEVICE_SERVICE", "Failed to broadcast USB detached intent: " + e.getMessage());
        }
        CallStateManager currentCallStateManager = serialUsbService.callStateManager;
        if (currentCallStateManager != null) {
            currentCallStateManager.clearPhoneNumber();
        }
    }

    @Override
    public final void onUsbReadyToConnect(UsbDevice usbDevice) {
        SerialUsbService serialUsbService = this.service;
        serialUsbService.serviceRunning = false;
        // A null device changes nothing beyond the serviceRunning flag set above.
        if (usbDevice != null) {
            AtModemController atHelper = serialUsbService.atHelper;
            // Without both the AT helper and the audio controller, the device is ignored.
            if (atHelper != null && serialUsbService.audioController != null) {
                // If the port fails to open, the handler returns without marking the channel ready
                // or changing pinAttemptsLeft.
                if (!atHelper.openPort(usbDevice, serialUsbService.usbController.getDeviceConnection(usbDevice))) {
                    Log.e("SerialUsbServiceVENDOR_DEVICE_SERVICE", "AT 通道初始化失败（无驱动或串口打开失败），不标记 READY");
                    return;
                }
                Log.d("SerialUsbServiceVENDOR_DEVICE_SERVICE", "USB connected, AT channel ready");
                // Reached only after the port opened; the channel is marked ready before the PIN
                // attempt count is restored to 3.
                serialUsbService.usbController.onAtChannelReady();
                serialUsbService.pinAttemptsLeft = 3;
                Log.d("SerialUsbServiceVENDOR_DEVICE_SERVICE", "PIN attempts reset to 3");
            }
        }
    }
}
