package audio.usb;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * The local ring tone of an incoming call. CallUrcHandler starts mediaPlayer on the device's
 * default ring tone when the caller's number arrives; stop() silences and releases it when the
 * call is answered or ends.
 */
public final class LocalRingToneController {
    public static final String TAG = "LocalRingToneController:ACME_DEVICE";

    public final Context context;
    public MediaPlayer mediaPlayer;

    public LocalRingToneController(Context context) {
        this.context = context;
    }

    /**
     * Does nothing when no tone is playing; a second call finds mediaPlayer already null.
     */
    public void stop() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player == null) {
            return;
        }
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop tone error: " + e.getMessage());
        }
        player.release();
    }
}
