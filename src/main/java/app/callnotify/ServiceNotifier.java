/*
 * Builds the foreground-service notification and starts the service in the foreground with a
 * service type that matches the granted permissions and the call state. The constructor registers
 * the low-importance channel, so buildNotification can be called right away. Its result goes to
 * startForegroundCompat together with the same call. Tapping the notification opens the in-call
 * screen while a call is ringing or active and the main screen otherwise. When the system refuses
 * a type with a SecurityException, startForegroundCompat falls back through narrower types.
 */
package app.callnotify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cmcc.travelerdialer.ui.InCallActivity;
import com.cmcc.travelerdialer.ui.MainCallActivity;

import java.util.Map;

import app.call.CallInfo;
import res.DrawableIds;
import res.StringIds;

public final class ServiceNotifier {

    private static final String CHANNEL_ID = "usb_service_channel";
    private static final String TAG = "ServiceNotification:EXAMPLECO_DEVICE";

    public final Service service;

    /**
     * Channel creation is skipped when no NotificationManager is available.
     */
    public ServiceNotifier(Service service) {
        this.service = service;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                service.getString(StringIds.usbServiceChannelName),
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * The target activity follows call.state. State 4 opens the in-call screen with ring extras
     * and call_type "0". States 0, 2 and 3 open it with call_status "call", adding the number only
     * when it is non-empty. A null call or any other state opens the main screen.
     */
    public final Notification buildNotification(CallInfo call, String phoneNumber) {

        Intent notificationIntent;
        if (call != null && call.state == 4) {
            notificationIntent = new Intent(service, InCallActivity.class);
            notificationIntent.putExtra("phoneNumber", phoneNumber);
            notificationIntent.putExtra("call_status", "ring");
            notificationIntent.putExtra("call_type", "0");
            notificationIntent.addFlags(268566528);
        } else if (call != null && (call.state == 0 || call.state == 2 || call.state == 3)) {
            notificationIntent = new Intent(service, InCallActivity.class);
            if (!TextUtils.isEmpty(phoneNumber)) {
                notificationIntent.putExtra("phoneNumber", phoneNumber);
            }
            notificationIntent.putExtra("call_status", "call");
            notificationIntent.addFlags(268566528);
        } else {
            notificationIntent = new Intent(service, MainCallActivity.class);
        }
        // Every build shares request code 0, and extras do not make PendingIntents distinct, so
        // both in-call variants map to the same PendingIntent. The flags passed here decide which
        // extras reach the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                service,
                0,
                notificationIntent,
                201326592
        );

        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(StringIds.usbServiceTitle))
                .setContentText(service.getString(StringIds.usbServiceText))
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    public final void startForegroundCompat(Notification notification, CallInfo call) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Context notificationContext = service.getApplicationContext();
        // Below API 34 the connected-device type is always used. From API 34 it is kept only when
        // the connected-device permission is held and either the Bluetooth permission check passes
        // or some attached USB device already has permission. Otherwise remote messaging is used.
        int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
        if (sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            boolean usbConnected = false;
            if (sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                boolean hasConnectedDevicePermission =
                        ContextCompat.checkSelfPermission(notificationContext, "android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE") ==
                                android.content.pm.PackageManager.PERMISSION_GRANTED;

                if (hasConnectedDevicePermission) {
                    boolean hasBluetoothPermission = sdkVersion >= Build.VERSION_CODES.S
                            ? ContextCompat.checkSelfPermission(notificationContext, "android.permission.BLUETOOTH_CONNECT") == android.content.pm.PackageManager.PERMISSION_GRANTED
                            : ContextCompat.checkSelfPermission(notificationContext, "android.permission.BLUETOOTH") == android.content.pm.PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(notificationContext, "android.permission.BLUETOOTH_ADMIN") == android.content.pm.PackageManager.PERMISSION_GRANTED;

                    if (hasBluetoothPermission) {
                        usbConnected = true;
                    } else {
                        UsbManager usbManager = (UsbManager) notificationContext.getSystemService(Context.USB_SERVICE);
                        if (usbManager != null) {
                            // The loop stops at the first device the app already has permission
                            // for; devices without permission do not count.
                            Map<String, UsbDevice> devices = usbManager.getDeviceList();
                            if (devices != null && !devices.isEmpty()) {
                                for (UsbDevice device : devices.values()) {
                                    if (device != null && usbManager.hasPermission(device)) {
                                        usbConnected = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            serviceType = usbConnected
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        }
        // Microphone is added only for state 0 and only when both the foreground-microphone and
        // record-audio permissions are granted, because the system rejects that type without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && call != null && call.state == 0
                && ContextCompat.checkSelfPermission(notificationContext, "android.permission.FOREGROUND_SERVICE_MICROPHONE")
                == android.content.pm.PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(notificationContext, "android.permission.RECORD_AUDIO")
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }

        // Retry chain, for example connected-device|microphone: if the first try fails,
        // connected-device alone is tried, and if that also fails, remote messaging. A
        // SecurityException from the last attempt, or one that is rethrown, propagates to the
        // caller.
        try {
            service.startForeground(1001, notification, serviceType);
        } catch (SecurityException microphoneFailure) {
            Log.w(
                    TAG,
                    "startForeground with type " + serviceType + " failed, retry without microphone",
                    microphoneFailure
            );
            // Drops only the microphone bit, keeping the device or messaging type chosen above.
            int fallbackServiceType = serviceType & ~ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (fallbackServiceType == ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE) {
                fallbackServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
            }
            try {
                service.startForeground(1001, notification, fallbackServiceType);
            } catch (SecurityException fallbackFailure) {
                Log.w(
                        TAG,
                        "startForeground fallback " + fallbackServiceType + " failed, retry remoteMessaging",
                        fallbackFailure
                );
                // If the fallback was already remote messaging, or the device is below API 34,
                // there is nothing narrower to try, so the second failure is rethrown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        && fallbackServiceType != ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING) {
                    service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
                } else {
                    throw fallbackFailure;
                }
            }
        }
    }

}
