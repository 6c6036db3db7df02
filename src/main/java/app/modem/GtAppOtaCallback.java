/*
 * Reports the outcome of a GTAPPOTA command to the controller's fotaListener, read at result time:
 * success calls onSuccess, an error passes its text to onFailure, and a timeout passes "timeout".
 * When no listener is set, each outcome is only logged.
 */
package app.modem;

import android.util.Log;

import java.util.List;

public final class GtAppOtaCallback implements AtCallback {
    public final AtModemController controller;

    public GtAppOtaCallback(AtModemController controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess(String command, List<String> response) {
        Log.d(AtModemController.TAG, "GTAPPOTA succeeded");
        if (controller.fotaListener != null) {
            controller.fotaListener.onSuccess();
        }
    }

    @Override
    public void onError(String command, String error) {
        Log.e(AtModemController.TAG, "GTAPPOTA error: " + error);
        if (controller.fotaListener != null) {
            controller.fotaListener.onFailure(error);
        }
    }

    @Override
    public void onTimeout(String command) {
        Log.e(AtModemController.TAG, "GTAPPOTA timeout");
        if (controller.fotaListener != null) {
            controller.fotaListener.onFailure("timeout");
        }
    }
}
