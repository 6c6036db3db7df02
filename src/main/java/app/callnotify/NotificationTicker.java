/*
 * Runs on the notifier's main-thread handler and polls the current call from the shared service
 * holder, rewriting the notification text each second until the call ends. A missing service or
 * call counts as state 7, which cancels the notification and stops rescheduling. Any other state
 * picks a text and reposts the ticker after TICKER_INTERVAL_MS.
 */
package app.callnotify;

import android.app.NotificationManager;
import android.os.SystemClock;

import com.cmcc.travelerdialer.service.SerialUsbService;

import holder.SerialServiceHolder;
import res.StringIds;

public final class NotificationTicker implements Runnable {
    public final CallNotifier notifier;

    public NotificationTicker(CallNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public final void run() {
        int state;
        this.notifier.getClass();
        SerialUsbService service = SerialServiceHolder.service;
        if (service == null || service.getCurrentCall() == null) {
            state = 7;
        } else {
            state = SerialServiceHolder.service.getCurrentCall().state;
        }

        // States 6 and 7: no call in progress, stop ticking and drop the notification
        if (state == 6 || state == 7) {
            // Clears any other queued run of the notifier's ticker, so no further update fires
            // after the cancel.
            this.notifier.handler.removeCallbacks(this.notifier.ticker);
            NotificationManager manager = this.notifier.manager;
            if (manager != null) {
                manager.cancel(CallNotifier.NOTIFICATION_ID);
            }
            return;
        }
        String text;
        this.notifier.getClass();
        switch (state) {
            case 0:
                // A start time of zero or less gives "00:00:00". The max clamps a start time that
                // is ahead of the clock to zero instead of a negative duration.
                long start = SerialServiceHolder.callStartElapsedRealtime;
                if (start <= 0) {
                    text = CallNotifier.formatElapsed(0L);
                    break;
                } else {
                    text = CallNotifier.formatElapsed(Math.max(0L, SystemClock.elapsedRealtime() - start));
                    break;
                }
            case 2:
                text = this.notifier.context.getString(StringIds.callStatusDialing);
                break;
            case 4:
            case 5:
                text = "Incoming Call...";
                break;
            case 3:
                text = this.notifier.context.getString(StringIds.callStatusAlerting);
                break;
            default:
                text = this.notifier.context.getString(StringIds.callStatusDefault);
                break;
        }
        // Rescheduling happens only after the update, so the loop continues until a later run sees
        // state 6 or 7.
        this.notifier.updateText(text);
        this.notifier.handler.postDelayed(this, CallNotifier.TICKER_INTERVAL_MS);
    }
}
