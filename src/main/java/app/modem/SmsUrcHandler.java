/*
 * Passes each NEW_SMS line unchanged to SMSController and reports it as handled, whether or not a
 * controller is present.
 */
package app.modem;

import android.util.Log;

import com.cmcc.travelerdialer.manager.SMSController;

/**
 * Handles incoming SMS URCs.
 */
public final class SmsUrcHandler implements UrcHandler {

    public final SMSController smsController;

    public SmsUrcHandler(SMSController smsController) {
        this.smsController = smsController;
    }

    @Override
    public boolean handle(String trimmedUrc) {
        if (!trimmedUrc.contains("NEW_SMS")) {
            return false;
        }

        Log.d("SmsUrcHandler", "NEW_SMS: " + trimmedUrc);
        if (smsController != null) {
            smsController.onNewSMSReceived(trimmedUrc);
        }
        return true;
    }
}
