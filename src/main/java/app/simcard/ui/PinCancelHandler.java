/*
 * On cancellation, closes the PIN dialog and finishes the activity on the UI thread.
 */
package app.simcard.ui;

import android.util.Log;

import com.cmcc.travelerdialer.simcard.PinInputActivity;

/**
* 取消回调，USB断开时关闭界面
*/
public final class PinCancelHandler implements PinConfirmCallback {
    public final PinInputActivity activity;

    public PinCancelHandler(PinInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPinCancelled() {
        Log.d("PinInputActivity", "PIN input cancelled (USB已断开，关闭界面)");
        // The work is posted because the callback may arrive off the UI thread, and the dialog and
        // activity must be touched on it.
        activity.runOnUiThread(() -> {
            try {
                if (activity.pinDialog != null && activity.pinDialog.isShowing()) {
                    activity.pinDialog.dismiss();
                }
            } catch (Exception e) { }
            // The dialog reference is cleared and the activity finished even if dismiss threw,
            // since that exception is swallowed.
            activity.pinDialog = null;
            activity.finish();
        });
    }
}
