package audio.usb;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Watches audio devices come and go during an active call. Each change applies AudioController's
 * current route again, so the voice track and recorder follow the devices present, for example
 * onto the Bluetooth SCO device once it appears.
 */
public final class DeviceMonitor extends AudioDeviceCallback {
    private static final String TAG = "DeviceMonitor";

    public static volatile DeviceMonitor instance;

    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    public DeviceMonitor(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Registering reports the devices already present once, which applies the route at start.
     */
    public synchronized void start() {
        if (!started && audioManager != null) {
            audioManager.registerAudioDeviceCallback(this, handler);
            started = true;
        }
    }

    public synchronized void stop() {
        if (started) {
            audioManager.unregisterAudioDeviceCallback(this);
            started = false;
        }
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        reapplyRoute("added", addedDevices);
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        reapplyRoute("removed", removedDevices);
    }

    private void reapplyRoute(String change, AudioDeviceInfo[] devices) {
        AudioController controller = AudioController.instance;
        Log.d(TAG, devices.length + " audio device(s) " + change);
        if (controller != null && controller.callState == 0) {
            controller.setAudioRoute(controller.audioRoute);
        }
    }
}
