package app.telephony;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cmcc.travelerdialer.R;
import com.cmcc.travelerdialer.service.SerialUsbService;

/**
 * Tells the user that USB access to the modem was refused.
 */
public final class UsbPermissionPrompt {

    private UsbPermissionPrompt() {
    }

    /**
     * Callable from any thread; the toast is posted to the main thread. A null context (a denial
     * before any CallApi exists) falls back to the running service; with neither, only a log line
     * is written.
     */
    public static void postDeniedToast(Context context) {
        Context source = context != null ? context : SerialUsbService.instance;
        if (source == null) {
            Log.w("UsbPermissionPrompt", "USB permission denied, no context for the toast");
            return;
        }
        Context appContext = source.getApplicationContext() != null ? source.getApplicationContext() : source;
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(appContext, R.string.usb_permission_denied, Toast.LENGTH_SHORT).show());
    }
}
