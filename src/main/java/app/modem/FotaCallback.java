/*
 * Reports an update command's outcome to the controller's fotaListener: success calls onSuccess,
 * an error passes its text to onFailure, and a timeout passes "timeout". The listener is read from
 * the controller at result time, so it may be set after this callback is built.
 */
package app.modem;

import android.util.Log;

import java.util.List;

public final class FotaCallback implements AtCallback {

    public final AtModemController controller;

    public FotaCallback(AtModemController controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess(String command, List<String> response) {
        Log.d(AtModemController.TAG, "Update fota successfully");
        controller.fotaListener.onSuccess();
    }

    @Override
    public void onError(String command, String error) {
        Log.e(AtModemController.TAG, "fota error: " + error);
        controller.fotaListener.onFailure(error);
    }

    @Override
    public void onTimeout(String command) {
        Log.e(AtModemController.TAG, "fota timeout");
        if (controller.fotaListener != null) {
            controller.fotaListener.onFailure("timeout");
        }
    }
}
