package app.telephony;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.dialogs.MessageDialog;

/**
 * Shows a message from any thread: as a MessageDialog over the activity behind the context, or as
 * a toast when the context belongs to no activity (a service or the application).
 */
public final class MessageDialogs {

    private MessageDialogs() {
    }

    public static void postDialog(Context context, String message) {
        if (context == null) {
            return;
        }
        Activity activity = findActivity(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity != null) {
                MessageDialog.showMessage(activity, message);
            } else {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unwraps themed and other wrapper contexts, such as a dialog's, down to their activity.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
