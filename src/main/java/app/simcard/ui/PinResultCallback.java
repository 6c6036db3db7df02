/*
 * Handles the outcome of a PIN unlock attempt. On success, or on a failure whose message reports a
 * locked SIM, the dialog is dismissed and the activity finished. Any other failure keeps the
 * activity open and reopens the dialog through retryPinInput. That method clears the entry and
 * shows the attempts left, taken from SerialUsbService.
 */
package app.simcard.ui;

import app.stk.ui.BoolStringListener;

import android.util.Log;
import android.widget.Toast;

import com.cmcc.travelerdialer.service.SerialUsbService;
import com.cmcc.travelerdialer.simcard.PinInputActivity;

/**
* PIN解锁结果回调
*/
public final class PinResultCallback implements BoolStringListener {
    public final PinInputActivity activity;

    public PinResultCallback(PinInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(boolean success, String message) {
        Log.d("PinInputActivity", "success: " + success + " . message:" + message);

        // Clearing the processing state is posted to the UI thread, while the toast and the
        // branches below run on the calling thread.
        activity.runOnUiThread(() -> {
            try {
                if (activity.pinDialog != null) {
                    activity.pinDialog.setProcessing(false);
                }
            } catch (Exception e) { }
        });

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

        // Message text decides the failure branch, so a failing result needs a non-null message.
        if (success) {
            Log.d("PinInputActivity", "PIN unlock successful, finishing activity");
            if (activity.pinDialog != null && activity.pinDialog.isShowing()) {
                activity.pinDialog.dismiss();
                activity.pinDialog = null;
            }
        } else {
            Log.d("PinInputActivity", "PIN unlock failed: " + message);
            // A locked SIM is recognised by either locked-SIM text SimUnlockController sends.
            if (message.contains("SIM卡已锁定") || message.contains("SIM卡已被锁定")) {
                // SIM卡已锁定：关闭PIN对话框
                if (activity.pinDialog != null && activity.pinDialog.isShowing()) {
                    activity.pinDialog.dismiss();
                    activity.pinDialog = null;
                }
            } else {
                Log.d("PinInputActivity", "Retrying PIN input");
                // The early return skips finish, so the activity stays open for another entry.
                activity.runOnUiThread(this::retryPinInput);
                return;
            }
        }
        // Reached only on success or on a locked SIM.
        activity.finish();
    }

    /**
     * Does nothing when no dialog exists.
     */
    public final void retryPinInput() {
        if (activity.pinDialog != null) {
            try {
                activity.pinDialog.setProcessing(false);
            } catch (Exception e) { }
            activity.pinDialog.clearPinInput();
            SerialUsbService service = SerialUsbService.instance;
            // Falls back to 3 when the service has no instance, so the dialog shows three attempts
            // left.
            int remainingAttempts = service != null ? service.pinAttemptsLeft : 3;
            activity.pinDialog.updateRemainingAttempts(remainingAttempts);
            activity.pinDialog.show();
        }
    }
}
