package audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import audio.usb.AudioController;
import audio.usb.DeviceMonitor;

import com.cmcc.travelerdialer.manager.BluetoothController;
import com.cmcc.travelerdialer.manager.CallStateManager;
import com.cmcc.travelerdialer.service.SerialUsbService;

/**
 * Ties headset, Bluetooth and SCO events and the call state to AudioController's route: 1
 * Bluetooth headset, 2 earpiece, 3 speaker. A call starts on the headset when one is connected,
 * else on the earpiece; the audio-device monitor runs while the call is active.
 */
public final class TelephonyCoordinator implements BluetoothController.BluetoothListener {
    private static final String TAG = "TelephonyCoordinator";

    public final SerialUsbService service;
    public final BluetoothController bluetoothController;
    public final AudioController audioController;
    public final CallStateManager callStateManager;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TelephonyCoordinator(SerialUsbService service, BluetoothController bluetoothController,
                                AudioController audioController, CallStateManager callStateManager) {
        this.service = service;
        this.bluetoothController = bluetoothController;
        this.audioController = audioController;
        this.callStateManager = callStateManager;
    }

    /**
     * Applied at once on the main thread, posted to it from any other. Without a track the
     * controller only stores the route, and applies it when the track is made.
     */
    public void setAudioMode(int mode) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyRoute(mode);
        } else {
            handler.post(() -> applyRoute(mode));
        }
    }

    /**
     * Runs before AudioController hears the same state, so a new call's route is stored before
     * its track is made.
     */
    public void onCallStateChanged(int state) {
        DeviceMonitor monitor = service.deviceMonitor;
        switch (state) {
            case 2: // dialing
            case 4: // incoming
                setAudioMode(hasHeadset() ? 1 : 2);
                break;
            case 0: // active
                if (monitor != null) {
                    monitor.start();
                }
                break;
            case 6: // ended
                if (monitor != null) {
                    monitor.stop();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScoAudioStateChanged(int state) {
        Log.d(TAG, "SCO audio state: " + state);
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            bluetoothController.setScoStatus(true);
            // The earlier route request only asked for SCO; now that it is up, the voice moves to it.
            if (audioController != null && audioController.audioRoute == 1) {
                setAudioMode(1);
            }
        } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            bluetoothController.setScoStatus(false);
        }
    }

    @Override
    public void onBluetoothStateChanged(int state) {
        if (state == BluetoothAdapter.STATE_OFF) {
            leaveHeadsetRoute();
        }
    }

    @Override
    public void onBluetoothToggleWithConnectedDevice(String deviceName) {
        Log.d(TAG, "Bluetooth on with headset " + deviceName);
        if (callStateManager.isActiveCallState()) {
            setAudioMode(1);
        }
    }

    @Override
    public void onHeadsetConnected(BluetoothDevice device) {
        setAudioMode(1);
    }

    @Override
    public void onHeadsetDisconnected(BluetoothDevice device) {
        leaveHeadsetRoute();
    }

    @Override
    public void onBluetoothBond(String name) {
        // A bond alone carries no audio; the headset's connect event moves the route.
        Log.d(TAG, "Headset bonded: " + name);
    }

    private boolean hasHeadset() {
        String name = bluetoothController.getConnectedHeadsetName();
        return name != null && !name.isEmpty();
    }

    private void leaveHeadsetRoute() {
        if (audioController != null && audioController.audioRoute == 1) {
            setAudioMode(2);
        }
    }

    private void applyRoute(int mode) {
        if (audioController == null) {
            Log.w(TAG, "No audio controller, route " + mode + " dropped");
            return;
        }
        audioController.setAudioRoute(mode);
    }
}
