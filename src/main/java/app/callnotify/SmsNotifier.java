/*
 * Stores incoming SMS in the Room database and announces each one with a heads-up notification.
 * The constructor registers a high-importance channel with sound, lights and vibration before any
 * message arrives. saveSms and saveLongSms each run the insert on a new background thread, record
 * the row id in lastSavedId, post the notification through showSmsNotification and then ask
 * CallApi to refresh the badge count. A failure anywhere on that thread is logged and ends the
 * work, so a failed insert posts no notification and leaves the badge untouched.
 */
package app.callnotify;

import app.store.room.SmsDao;
import app.store.room.SmsEntity;

import app.telephony.PhoneNumbers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.room.AppDatabase;
import com.cmcc.travelerdialer.ui.SmsDetailActivity;

import res.DrawableIds;

public final class SmsNotifier {
    private static final String TAG = "SmsNotificationManager:EXAMPLECO_DEVICE";
    private static final String CHANNEL_ID = "sms_channel_high_v2";
    private static final String CHANNEL_DESC = "新短信通知";

    public final Context context;
    public final NotificationManager manager;
    /**
     * Set true at the end of the constructor, once the channel exists.
     */
    public boolean ready = false;
    /**
     * Written from the worker threads started by the save methods, so it is volatile to let other
     * threads read the newest id.
     */
    public volatile long lastSavedId;

    public SmsNotifier(Context context) {
        this.context = context.getApplicationContext();

        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "短信通知",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(CHANNEL_DESC);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        // Same pattern as the notification's setVibrate: wait 0 ms, vibrate 150, pause 120,
        // vibrate 180.
        channel.setVibrationPattern(new long[]{0, 150, 120, 180});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(notificationSound, attrs);

        this.manager.createNotificationChannel(channel);

        ready = true;
    }

    /**
     * The PendingIntent request code is the sender's hash, with a null sender hashed as "null".
     * Each sender therefore gets its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its
     * extras, so all messages from one sender open the same contact.
     */
    public void showSmsNotification(String from, String body) {
        Intent intent = new Intent(context, SmsDetailActivity.class);
        intent.putExtra("contact", from);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, String.valueOf(from).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle(from)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory("msg")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVibrate(new long[]{0, 150, 120, 180})
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setWhen(System.currentTimeMillis())
                .build();

        // Ids come from the millisecond clock truncated to int, so a message posted in a later
        // millisecond gets a separate notification rather than replacing the previous one.
        int notificationId = (int) System.currentTimeMillis();
        manager.notify(notificationId, notification);
    }

    /**
     * A blank body is dropped without saving or notifying. Without an SmsMessage the row gets
     * multipart defaults: sender "unknown", the current time, status 0 and class "MULTIPART".
     */
    public void saveSms(final String smsBody, final SmsMessage sms) {
        new Thread(() -> {
            try {
                if (smsBody == null || smsBody.trim().isEmpty()) {
                    return;
                }
                String from = "unknown";
                long timestamp = System.currentTimeMillis();
                int status = 0;
                String smsMessageClass = "MULTIPART";

                if (sms != null) {
                    from = PhoneNumbers.normalizePhoneNumber(sms.getOriginatingAddress());
                    // A message without a class is stored as "UNKNOWN", which differs from the
                    // "MULTIPART" default used when the SmsMessage is missing.
                    if (sms.getMessageClass() != null) {
                        smsMessageClass = sms.getMessageClass().name();
                    } else {
                        smsMessageClass = "UNKNOWN";
                    }
                    status = sms.getStatus();
                    timestamp = sms.getTimestampMillis();
                } else {
                    Log.d(TAG, "Using default values for multipart SMS");
                }

                // Checked after normalization, so an address that normalizes to empty or null is
                // also stored as "unknown".
                if (TextUtils.isEmpty(from)) {
                    from = "unknown";
                }
                // A timestamp of zero or less is replaced by the current time, so 0 becomes now.
                if (timestamp <= 0) {
                    timestamp = System.currentTimeMillis();
                    Log.w(TAG, "SMS timestamp is invalid, using current time");
                }

                SmsEntity smsEntity = new SmsEntity(from, true, smsBody, status, -1, smsMessageClass, timestamp);
                SmsDao smsDao = AppDatabase.getInstance(context).smsDao();
                long savedId = smsDao.insertSms(smsEntity);
                lastSavedId = savedId;
                Log.d(TAG, "短信保存成功 id:" + savedId + ", from:" + from);

                showSmsNotification(from, smsBody);

                CallApi.getInstance(context).notifyBadgeCountChanged();
            } catch (Exception e) {
                Log.e(TAG, "保存短信失败", e);
            }
        }).start();
    }

    /**
     * Sender and timestamp are resolved on the caller's thread before the worker starts. Unlike
     * saveSms, a blank address becomes "unknown" before normalization, and a timestamp of zero or
     * less becomes the current time. The message class and status are stored exactly as passed.
     */
    public void saveLongSms(final String messageClass, final String smsBody, int status, String originatingAddress, long timestamp) {
        final String from = originatingAddress == null || originatingAddress.trim().isEmpty() ? "unknown" : originatingAddress;
        final String normalizedFrom = PhoneNumbers.normalizePhoneNumber(from);
        final long resolvedTimestamp = timestamp > 0 ? timestamp : System.currentTimeMillis();
        new Thread(() -> {
            try {
                // Blank bodies are dropped only after the thread starts, so the caller gets no
                // signal either way.
                if (smsBody == null || smsBody.trim().isEmpty()) {
                    return;
                }

                SmsEntity smsEntity = new SmsEntity(
                        normalizedFrom,
                        true,
                        smsBody,
                        status,
                        -1,
                        messageClass,
                        resolvedTimestamp
                );
                SmsDao smsDao = AppDatabase.getInstance(context).smsDao();
                long savedId = smsDao.insertSms(smsEntity);
                lastSavedId = savedId;
                Log.d(TAG, "长短信保存成功 id:" + savedId + ", from:'" + normalizedFrom + "'");

                showSmsNotification(normalizedFrom, smsBody);

                CallApi.getInstance(context).notifyBadgeCountChanged();
            } catch (Exception e) {
                Log.e(TAG, "保存长短信失败", e);
            }
        }).start();
    }
}
