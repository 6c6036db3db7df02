/*
 * Shows one ongoing, silent call notification under a fixed id and keeps its text current.
 * showNotification builds and posts it, then restarts the NotificationTicker on the main-thread
 * handler. The ticker calls updateText once a second, which reuses the stored builder so only the
 * text changes. createChannel must run before anything is posted on the channel.
 */
package app.callnotify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import res.DrawableIds;

public final class CallNotifier {

    public static final int NOTIFICATION_ID = 10011;
    private static final String CH_ID = "incall_channel";
    /**
     * Delay between ticker runs, which is also the resolution of the elapsed-time text.
     */
    static final long TICKER_INTERVAL_MS = 1000L;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NotificationManager manager;

    public Notification.Builder builder;
    public PendingIntent contentIntent;
    public String title = "";

    public final NotificationTicker ticker = new NotificationTicker(this);

    public CallNotifier(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Hours are not wrapped. For example, 3,725,000 ms gives h=1, m=62%60=2 and s=3725%60=5, so
     * "01:02:05", while 90,000,000 ms gives "25:00:00".
     */
    public static String formatElapsed(long ms) {
        long h = TimeUnit.MILLISECONDS.toHours(ms);
        long m = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        long s = TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    public final void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CH_ID,
                "通话中",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    /**
     * Falls back to a full build when no builder exists yet, so the first update still posts a
     * notification, reusing the last title.
     */
    public final void updateText(String text) {
        if (builder == null) {
            showNotification(title, text);
            return;
        }
        builder.setContentText(text);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @SuppressWarnings("deprecation")
    public final void showNotification(String message, String text) {
        this.title = (message != null) ? message : "";
        builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(DrawableIds.callNotificationIcon)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSound(null, null)
                .setOnlyAlertOnce(true);
        builder.setChannelId(CH_ID);
        manager.notify(NOTIFICATION_ID, builder.build());
        // Removing first leaves a single pending ticker when showNotification is called again,
        // instead of stacking a second one-second loop.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }
}
