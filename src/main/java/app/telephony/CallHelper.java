package app.telephony;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cmcc.travelerdialer.manager.PermissionManager;

/**
 * Guards the screens' call actions: a call carries the microphone over the modem, so it starts only
 * with RECORD_AUDIO granted.
 */
public final class CallHelper {

    private static final String TAG = "CallHelper";

    /** The request code MainCallActivity's permission callback answers to. */
    public static final int REQUEST_CODE_CALL_PERMISSION = 1201;

    private CallHelper() {
    }

    /**
     * Runs action at once, on the caller's thread, when RECORD_AUDIO is granted. Otherwise the
     * permission is requested when context is an Activity, and onDenied (may be null) runs instead.
     */
    public static void runWithCallPermission(Context context, Runnable action, Runnable onDenied) {
        PermissionManager permissionManager = new PermissionManager(context);
        if (permissionManager.hasRecordAudioPermission()) {
            action.run();
            return;
        }
        Log.w(TAG, "call blocked: RECORD_AUDIO not granted");
        if (context instanceof Activity) {
            permissionManager.requestRecordAudioPermission((Activity) context, REQUEST_CODE_CALL_PERMISSION);
        }
        if (onDenied != null) {
            onDenied.run();
        }
    }
}
