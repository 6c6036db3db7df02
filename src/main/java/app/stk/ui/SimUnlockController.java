/*
 * Tracks the SIM lock state of a USB-attached modem through AT commands and drives PIN and PUK
 * unlocking. checkCpinStatus sends CPIN?, and handleCpinResponse retries on timeout or busy
 * replies, classifies the answer and stores it with updateState. When a PIN or PUK is needed it
 * posts an unlock notification and launches the input screen; any other state cancels that
 * notification. unlockWithPin/submitPin and unlockWithPuk send codes, and their replies pass
 * through handlePinUnlockResponse or onPukResult, which report to callbacks on the main looper and
 * query CPIN? again. State lives in volatile fields of a lazily created singleton, and the PIN
 * attempt counter lives on SerialUsbService.instance.
 */
package app.stk.ui;

import res.Icons;

import app.modem.AtModemController;
import app.modem.CommandResponseListener;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cmcc.travelerdialer.manager.UsbDeviceController;
import com.cmcc.travelerdialer.service.SerialUsbService;
import com.cmcc.travelerdialer.simcard.PinInputActivity;
import com.cmcc.travelerdialer.simcard.PukInputActivity;

import java.util.Locale;
import java.util.regex.Pattern;

public final class SimUnlockController {
    /**
     * State codes stored in simState, which statusType derives from classified reply strings.
     * unlockType reuses the LOCKED and PUK values, and 0 means no unlock notification is active.
     */
    public static final int SIM_STATE_DEVICE_ERROR = 0;
    public static final int SIM_STATE_LOCKED = 2;
    public static final int SIM_STATE_NO_SIM = 4;
    public static final int SIM_STATE_PUK = 3;
    public static final int SIM_STATE_READY = 1;
    public static final int SIM_UNLOCK_MODE_NONE = 0;

    /**
     * The 2000 ms delay is used between re-queries after SIM BUSY, and the 1000 ms delay after a
     * CPIN? timeout reply.
     */
    private static final int CPIN_FRAGMENT_RETRY_DELAY_MS = 2000;
    private static final int CPIN_FRAGMENT_TIMEOUT_RETRY_DELAY_MS = 1000;
    /**
     * The same id is used to post and to cancel, so only one unlock notification exists at a time.
     */
    private static final int NOTIFY_ID_SIM_PIN_UNLOCK = 11032;
    /**
     * Matches a line holding only OK plus optional whitespace. The success checks pair it with an
     * absence of ERROR.
     */
    public static final Pattern okResponsePattern = Pattern.compile("(?m)^\\s*OK\\s*$");

    /**
     * The retry-type names and the status names share text. The status constants must equal the
     * strings classifySimState returns, or statusType cannot map them.
     */
    private static final String simRetryCountTypePin = "SIM PIN";
    private static final String simRetryCountTypePuk = "SIM PUK";
    private static final String simStatusDeviceError = "DEVICE INVALID";
    private static final String simStatusPukRequired = "SIM PUK";
    private static final String simStatusReady = "READY";
    private static final String simStatusSimPinRequired = "SIM PIN";
    private static final String simStatusNoSim = "NO SIM";
    private static final String simStatusUnknown = "UNKNOWN";
    /**
     * Created lazily by getInstance.
     */
    public static SimUnlockController instance;
    /**
     * When null, launches and notifications are skipped, and result callbacks post to the process
     * main looper.
     */
    public Context appContext;
    /**
     * When null, getDeviceError reports DEVICE INVALID and no command is sent.
     */
    public AtModemController simCommandSender;
    public BoolStringListener pinCallback;
    public BoolStringCallback pukCallback;
    public IntStringListener statusCallback;

    /**
     * Written by updateState from whichever thread delivers a reply. It starts as device error
     * until the first CPIN? answer arrives.
     */
    public volatile int simState = SIM_STATE_DEVICE_ERROR;

    public volatile String simStateName = simStatusUnknown;
    /**
     * Set only after the notification is actually posted and cleared by cancelUnlockNotification.
     * handleCpinResponse reads both to avoid restarting the same unlock flow.
     */
    public volatile boolean unlockActive = false;

    public volatile int unlockType = SIM_UNLOCK_MODE_NONE;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SimUnlockController getInstance() {
        if (instance == null) {
            instance = new SimUnlockController();
        }
        return instance;
    }

    /**
     * The order of checks sets priority: PUK, then PIN, READY, NO SIM, DEVICE INVALID. For example
     * "+CPIN: SIM PIN2" gives "SIM PIN" and "+CPIN: READY\r\nOK" gives "READY". Null or blank
     * input gives UNKNOWN.
     */
    public static String classifySimState(String response) {
        if (response == null || response.trim().isEmpty()) {
            return "UNKNOWN";
        }

        // Uppercasing with the root locale keeps the matching independent of the device language.
        String upper = response.toUpperCase(Locale.ROOT);

        if (upper.contains("SIM PUK2") || upper.contains("SIM PUK")) {
            return "SIM PUK";
        }

        if (upper.contains("SIM PIN2")) {
            return "SIM PIN";
        }

        if (upper.contains("SIM PIN")) {
            return "SIM PIN";
        }

        if (upper.contains("READY")) {
            return "READY";
        }

        if (upper.contains("NO SIM") || upper.contains("SIM NOT INSERTED")) {
            return "NO SIM";
        }

        // "NO DEVICE", like "UNKNOWN", has no status constant, so statusType turns it into
        // SIM_STATE_DEVICE_ERROR.
        if (upper.contains("DEVICE INVALID")) {
            return "NO DEVICE";
        }

        return "UNKNOWN";
    }

    /**
     * Returns the first number after typeName on the first +CPINR line containing it, e.g.
     * "+CPINR: SIM PIN,3,3" gives 3. Because the match is a substring test, a PIN2 or PUK2 line can
     * match first. Returns -1 for null input or when no line parses.
     */
    public static int parseRetryCount(String response, String typeName) {
        if (response == null) {
            return -1;
        }

        String[] lines = response.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.contains("+CPINR:") && line.contains(typeName)) {
                // The comma is searched after the type name. For "+CPINR: SIM PUK,10,10" the value
                // becomes "10,10" and is then cut at the next comma to "10".
                int commaIndex = line.indexOf(',', line.indexOf(typeName));
                // Requires at least one character after the comma, so substring never yields an
                // empty tail here.
                if (commaIndex >= 0 && commaIndex < line.length() - 1) {
                    String value = line.substring(commaIndex + 1);
                    int endIndex = value.indexOf(',');
                    if (endIndex >= 0) {
                        value = value.substring(0, endIndex);
                    }
                    try {
                        return Integer.parseInt(value.trim());
                    } catch (NumberFormatException ignored) {
                        // Skip malformed lines and keep looking
                    }
                }
            }
        }
        return -1;
    }

    /**
     * A value of 3 (PUK) opens PukInputActivity and any other value opens PinInputActivity.
     * Request codes 2 and 1 keep the two PendingIntents separate, and FLAG_UPDATE_CURRENT
     * refreshes an existing one rather than creating another.
     */
    public static PendingIntent buildUnlockPendingIntent(Context context, int unlockType) {
        Class<?> activityClass = unlockType == SIM_STATE_PUK ? PukInputActivity.class : PinInputActivity.class;
        Intent intent = new Intent(context, activityClass);
        intent.setPackage(context.getPackageName());
        // NEW_TASK is needed to start from a non-activity context. REORDER_TO_FRONT and SINGLE_TOP
        // bring an already open input screen forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(
                context,
                unlockType == SIM_STATE_PUK ? 2 : 1,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT,
                null);
    }

    /**
     * Returns null below API 34, which makes launchUnlockActivity use the plain startActivity
     * call.
     */
    public static Bundle createBackgroundActivityOptions() {
        if (Build.VERSION.SDK_INT < 34) {
            return null;
        }

        ActivityOptions options = ActivityOptions.makeBasic();
        // Allow the activity to be started from the background, set reflectively
        try {
            java.lang.reflect.Method method = ActivityOptions.class.getMethod(
                    "setBackgroundActivityStartMode", int.class);
            // The method is looked up at run time and called with mode value 1. If the lookup or
            // the call fails, the bundle is still returned without that setting.
            method.invoke(options, 1);
        } catch (ReflectiveOperationException ignored) {
        }
        return options.toBundle();
    }

    /**
     * Null means the device is usable. Callers pass the non-null DEVICE INVALID text to their
     * callback or store it as the state name.
     */
    public final String getDeviceError() {
        if (simCommandSender == null || !UsbDeviceController.getInstance(simCommandSender.context).isUsbReady()) {
            return simStatusDeviceError;
        }
        return null;
    }

    /**
     * Both fields are written before the post. The posted lambda reads them when it runs, so if
     * two updates land before it executes, both posts report the later state.
     */
    public final void updateState(int type, String name) {
        simState = type;
        simStateName = name;
        if (statusCallback != null) {
            Context context = appContext;
            Looper mainLooper = context != null ? context.getMainLooper() : Looper.getMainLooper();
            new Handler(mainLooper).post(() -> statusCallback.onResult(simState, simStateName));
        }
    }

    /**
     * Returns false on a null context or on any exception from startActivity, which lets
     * postUnlockNotification fall back to the PendingIntent route.
     */
    public final boolean launchUnlockActivity(int unlockType) {
        Context context = appContext;
        if (context == null) {
            return false;
        }

        try {
            // Starts from the application context, so the launch does not depend on a live
            // activity; the NEW_TASK flag is what permits that.
            Context appCtx = context.getApplicationContext();
            Class<?> activityClass = unlockType == SIM_STATE_PUK ? PukInputActivity.class : PinInputActivity.class;
            Intent intent = new Intent(appCtx, activityClass);
            intent.setPackage(appCtx.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle options = createBackgroundActivityOptions();
            if (options != null) {
                appCtx.startActivity(intent, options);
            } else {
                appCtx.startActivity(intent);
            }
            Log.d("SIM_CARD", "Pin unlock started via startActivity: " + activityClass.getSimpleName());
            return true;
        } catch (Exception ex) {
            Log.w("SIM_CARD", "launchPinUnlockActivityExplicit failed", ex);
            return false;
        }
    }

    /**
     * Fallback launch path. Failures are only logged and nothing is returned.
     */
    public final void launchUnlockViaPendingIntent(int unlockType) {
        Context context = appContext;
        if (context == null) {
            return;
        }

        try {
            Context appCtx = context.getApplicationContext();
            PendingIntent pendingIntent = buildUnlockPendingIntent(appCtx, unlockType);
            Bundle options = null;

            // On API 34 and above, background starts are allowed for both the creator and the
            // sender of the PendingIntent. Below that, the plain send() is used.
            if (Build.VERSION.SDK_INT >= 34) {
                ActivityOptions activityOptions = ActivityOptions.makeBasic();
                activityOptions.setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                activityOptions.setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                options = activityOptions.toBundle();
            }

            if (options != null) {
                pendingIntent.send(
                        appCtx,
                        0,
                        null,
                        null,
                        null,
                        null,
                        options);
            } else {
                pendingIntent.send();
            }
        } catch (Exception ex) {
            Log.w("SIM_CARD", "launch pin unlock activity via PendingIntent failed", ex);
        }
    }

    /**
     * Only accepted in SIM_STATE_LOCKED. Without a service instance three attempts are assumed,
     * and zero or fewer refuses without contacting the modem.
     */
    public final void unlockWithPin(String pin) {
        if (simState != SIM_STATE_LOCKED) {
            notifyPinResult("当前SIM状态不允许PIN解锁: " + simStateName, false);
            return;
        }

        SerialUsbService service = SerialUsbService.instance;
        int remainingAttempts = service != null ? service.pinAttemptsLeft : 3;
        if (remainingAttempts <= 0) {
            notifyPinResult("SIM卡已被锁定，请联系运营商", false);
            return;
        }
        submitPin(remainingAttempts, pin);
    }

    /**
     * Runs postUnlockNotification inline when already on the main looper and posts it otherwise,
     * so the notification work and its delayed launches always run there.
     */
    public final void startUnlockFlow(int unlockType) {
        Context context = appContext;
        if (context == null) {
            Log.w("SIM_CARD", "context is null, skip start sim pin unlock flow");
            return;
        }

        Looper mainLooper = context.getMainLooper();
        Runnable task = () -> postUnlockNotification(unlockType, mainLooper);
        if (Looper.myLooper() == mainLooper) {
            task.run();
            return;
        }
        new Handler(mainLooper).post(task);
    }

    /**
     * Resets the state to PIN required and decrements the service counter, never below zero. For
     * example 3 becomes 2 and the message reports 2 chances left; at 0 the message says the SIM is
     * locked. Without a service the message uses 3.
     */
    public final void onPinAttemptFailed() {
        updateState(SIM_STATE_LOCKED, simStatusSimPinRequired);

        SerialUsbService service = SerialUsbService.instance;
        if (service != null) {
            if (service.pinAttemptsLeft > 0) {
                service.pinAttemptsLeft = service.pinAttemptsLeft - 1;
                Log.d("SerialUsbServiceCMCC_DEVICE_SERVICE",
                        "PIN attempts decreased, remaining: " + service.pinAttemptsLeft);
            }
        }

        SerialUsbService currentService = SerialUsbService.instance;
        int remainingAttempts = currentService != null ? currentService.pinAttemptsLeft : 3;
        String message = remainingAttempts > 0
                ? "PIN码错误，还有" + remainingAttempts + "次机会，请重试"
                : "PIN码错误次数过多，SIM卡已锁定";
        notifyPinResult(message, false);
    }

    /**
     * retryCount is the number of extra queries allowed. Starting from 3 with repeated timeouts,
     * replies at counts 3, 2 and 1 each schedule another query; the fourth reply, at 0, is stored
     * as the device error "CPIN? TIMEOUT".
     */
    public final void handleCpinResponse(int retryCount, CommandResponseListener callback, String response) {
        Log.d("SIM_CARD", "checkSimPinStatus response: " + response);

        // Query again later while the modem reports a timeout or a busy SIM
        if (response != null && response.contains("CPIN?timeout")) {
            // "CPIN?timeout" is matched case-sensitively, while SIM BUSY below is matched after
            // uppercasing.
            if (retryCount <= 0) {
                updateState(SIM_STATE_DEVICE_ERROR, "CPIN? TIMEOUT");
                if (callback != null) {
                    callback.onCommandResponse("CPIN? TIMEOUT");
                }
                return;
            }
            // The retry goes through the main looper with a delay instead of being sent from the
            // reply callback.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    checkCpinStatus(callback, retryCount - 1), CPIN_FRAGMENT_TIMEOUT_RETRY_DELAY_MS);
            return;
        }

        if (response != null && response.toUpperCase(Locale.ROOT).contains("SIM BUSY")) {
            if (retryCount <= 0) {
                updateState(SIM_STATE_DEVICE_ERROR, "SIM BUSY");
                if (callback != null) {
                    callback.onCommandResponse("SIM BUSY");
                }
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    checkCpinStatus(callback, retryCount - 1), CPIN_FRAGMENT_RETRY_DELAY_MS);
            return;
        }

        String status = classifySimState(response);
        int statusType = statusType(status);
        // Compared before updateState below, so this tells whether the reply differs from the
        // previously stored state.
        boolean stateChanged = simState != statusType;
        if (statusType == SIM_STATE_LOCKED || statusType == SIM_STATE_PUK) {
            // Skipped only when the state is unchanged, a notification is active and it is of the
            // same type. A move from PIN to PUK, or a cleared notification, starts the flow again.
            if (!(!stateChanged && unlockActive && unlockType == statusType)) {
                Log.d("SIM_CARD", "startSimPinUnlockFlow: type="
                        + statusType
                        + " pinStatus=" + status
                        + " changed=" + stateChanged
                        + " active=" + unlockActive);
                startUnlockFlow(statusType);
            } else {
                Log.d("SIM_CARD", "skip SimPin unlock flow (already notified): type="
                        + statusType
                        + " currentType=" + simState
                        + " active=" + unlockActive);
            }
        } else {
            // Any non-lock result, such as READY, NO SIM or device error, removes the notification
            // and clears both unlock flags.
            cancelUnlockNotification(null);
        }

        // The state is stored after the notification decision. The callback receives the raw modem
        // reply, not the classified status.
        updateState(statusType, status);
        if (callback != null) {
            callback.onCommandResponse(response);
        }
    }

    /**
     * Exact-match mapping. Any other string, including UNKNOWN and NO DEVICE, gives
     * SIM_STATE_DEVICE_ERROR.
     */
    private static int statusType(String status) {
        if (simStatusReady.equals(status)) {
            return SIM_STATE_READY;
        }
        if (simStatusSimPinRequired.equals(status)) {
            return SIM_STATE_LOCKED;
        }
        if (simStatusPukRequired.equals(status)) {
            return SIM_STATE_PUK;
        }
        if (simStatusNoSim.equals(status)) {
            return SIM_STATE_NO_SIM;
        }
        return SIM_STATE_DEVICE_ERROR;
    }

    /**
     * Posts the notification only with a context, a notification manager, enabled notifications
     * and, on API 33 and above, the POST_NOTIFICATIONS grant. The launch attempts at the end run
     * regardless of whether it was posted.
     */
    public final void postUnlockNotification(int unlockType, Looper mainLooper) {
        if (appContext != null) {
            try {
                Context appCtx = appContext.getApplicationContext();
                NotificationManager notificationManager =
                        (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    Log.w("SIM_CARD", "notification manager is null, skip pin unlock notification");
                } else if (!notificationManager.areNotificationsEnabled()
                        || (Build.VERSION.SDK_INT >= 33
                        && appCtx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)) {
                    Log.w("SIM_CARD", "notifications are disabled or permission denied, skip pin unlock notification");
                } else {
                    String channelId = "sim_pin_unlock_notify_channel";
                    // The channel is created on first use only. Later calls reuse the existing
                    // channel, whose sound, lights and importance Android keeps as first created.
                    if (notificationManager.getNotificationChannel(channelId) == null) {
                        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        NotificationChannel channel = new NotificationChannel(
                                channelId,
                                "SIM PIN Unlock",
                                NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription("Tap to open SIM PIN unlock screen");
                        channel.enableVibration(true);
                        channel.enableLights(true);
                        channel.setSound(
                                alertSound,
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build());
                        notificationManager.createNotificationChannel(channel);
                    }

                    PendingIntent pendingIntent = buildUnlockPendingIntent(appCtx, unlockType);

                    String contentText = unlockType == SIM_STATE_PUK
                            ? "SIM 需要PUK解锁，点击输入PUK码"
                            : "SIM 需要PIN解锁，点击输入PIN码";

                    // The same PendingIntent serves as both tap and full-screen intent. Ongoing
                    // with no auto-cancel keeps the notification until cancelUnlockNotification,
                    // and onlyAlertOnce stops repeated alerts when it is reposted under the same
                    // id.
                    Notification notification = new Notification.Builder(appCtx, channelId)
                            .setSmallIcon(Icons.notificationIcon)
                            .setContentTitle("SIM卡待解锁")
                            .setContentText(contentText)
                            .setTicker("SIM卡待解锁")
                            .setContentIntent(pendingIntent)
                            .setFullScreenIntent(pendingIntent, true)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setCategory(Notification.CATEGORY_ALARM)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setColor(0xFFE53935)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setOnlyAlertOnce(true)
                            .build();
                    notificationManager.notify(NOTIFY_ID_SIM_PIN_UNLOCK, notification);
                    // Set only after notify succeeds, so the flags describe a notification that
                    // was really posted.
                    unlockActive = true;
                    this.unlockType = unlockType;
                }
            } catch (Exception ex) {
                Log.e("SIM_CARD", "postPinUnlockNotification failed", ex);
            }
        }

        // Try to open the unlock screen now and again shortly after, in case an attempt is blocked
        if (!launchUnlockActivity(unlockType)) {
            launchUnlockViaPendingIntent(unlockType);
        }
        // Repeats at 300 and 900 ms on the main looper, even when the first attempt succeeded;
        // each repeat again falls back to the PendingIntent if the direct start fails.
        new Handler(mainLooper).postDelayed(() -> {
            if (!launchUnlockActivity(unlockType)) {
                launchUnlockViaPendingIntent(unlockType);
            }
        }, 300);
        new Handler(mainLooper).postDelayed(() -> {
            if (!launchUnlockActivity(unlockType)) {
                launchUnlockViaPendingIntent(unlockType);
            }
        }, 900);
    }

    /**
     * remainingAttempts is only logged. Success needs an OK line and no ERROR: "\r\nOK\r\n" passes
     * and "+CME ERROR: 16" fails. A TIMEOUT reply is not counted as a wrong PIN until CPIN? is
     * checked.
     */
    public final void handlePinUnlockResponse(int remainingAttempts, String response) {
        Log.d("SIM_CARD", "PIN unlock response: " + response + ", remaining attempts: "
                + remainingAttempts);

        boolean ok = response != null && !response.toUpperCase(Locale.ROOT).contains("ERROR")
                && okResponsePattern.matcher(response).find();

        if (ok) {
            notifyPinResult("PIN解锁成功", true);
            checkCpinStatus(null, 3);
        } else if (response != null && response.toUpperCase(Locale.ROOT).contains("TIMEOUT")) {
            Log.w("SIM_CARD", "PIN unlock AT timeout, verifying CPIN? state");
            // onUnlockTimeoutCheck receives the final CPIN? reply after handleCpinResponse has
            // used up any timeout or busy retries.
            checkCpinStatus(this::onUnlockTimeoutCheck, 3);
        } else {
            onPinAttemptFailed();
            // Re-queries so a SIM whose PIN is used up moves on to SIM PUK through the CPIN? path.
            checkCpinStatus(null, 3);
        }
    }

    /**
     * Both counts come from one CPINR reply. A value of -1 means the device is unavailable or that
     * count did not parse, and the callback may be null.
     */
    public final void queryRetryCounts(IntPairListener callback) {
        String deviceError = getDeviceError();
        if (deviceError != null) {
            if (callback != null) {
                callback.onResult(-1, -1);
            }
            return;
        }

        if (simCommandSender != null) {
            simCommandSender.sendAt(response -> {
                int pinRetry = parseRetryCount(response, simRetryCountTypePin);
                int pukRetry = parseRetryCount(response, simRetryCountTypePuk);
                if (callback != null) {
                    callback.onResult(pinRetry, pukRetry);
                }
            }, "CPINR", true);
        } else if (callback != null) {
            callback.onResult(-1, -1);
        }
    }

    /**
     * The callback must be non-null: the error paths call it directly. Modem replies are
     * interpreted by parseLockStatus.
     */
    public final void queryLockStatus(CommandResponseListener callback) {
        String deviceError = getDeviceError();
        if (deviceError != null) {
            callback.onCommandResponse(deviceError);
        } else if (simCommandSender != null) {
            simCommandSender.sendAt(response -> parseLockStatus(callback, response),
                    "CLCK=\"SC\",2", true);
        } else {
            callback.onCommandResponse(simStatusDeviceError);
        }
    }

    /**
     * A device error is stored as the current state at once and reported to the callback without
     * sending a command.
     */
    public final void checkCpinStatus(CommandResponseListener callback, int retryCount) {
        String deviceError = getDeviceError();
        if (deviceError != null) {
            updateState(SIM_STATE_DEVICE_ERROR, deviceError);
            if (callback != null) {
                callback.onCommandResponse(deviceError);
            }
        } else if (simCommandSender != null) {
            simCommandSender.sendAt(response -> handleCpinResponse(retryCount, callback, response),
                    "CPIN?", true);
        } else if (callback != null) {
            callback.onCommandResponse(simStatusDeviceError);
        }
    }

    /**
     * "+CLCK: 1" reads as ENABLED and "+CLCK: 0" as DISABLED, and any other first character gives
     * UNKNOWN. A SIM PIN REQUIRED reply also counts as ENABLED, and replies without +CLCK are
     * passed on unchanged.
     */
    public final void parseLockStatus(CommandResponseListener callback, String response) {
        Log.d("SIM_CARD", "checkSimLockStatus response: " + response);

        if (response != null && response.toUpperCase().contains("SIM PIN REQUIRED")) {
            if (callback != null) {
                callback.onCommandResponse("ENABLED");
            }
            return;
        }

        if (response != null && response.contains("+CLCK:")) {
            String status = "UNKNOWN";
            if (!response.trim().isEmpty()) {
                int index = response.indexOf("+CLCK:");
                if (index != -1) {
                    // Skips the six characters of "+CLCK:" and surrounding spaces, so " 1" becomes
                    // "1".
                    String value = response.substring(index + 6).trim();
                    if (value.length() > 0) {
                        char digit = value.charAt(0);
                        // Compares against the character codes of '0' and '1'.
                        if (digit == 48) {
                            status = "DISABLED";
                        } else if (digit == 49) {
                            status = "ENABLED";
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCommandResponse(status);
            }
        } else if (callback != null) {
            callback.onCommandResponse(response);
        }
    }

    /**
     * A blank PIN is answered with "PIN_REQUIRED" without contacting the modem. Enabling with PIN
     * 1234 sends CLCK="SC",1,"1234". The callback must be non-null on the early paths.
     */
    public final void setSimLock(CommandResponseListener callback, String pin, boolean enable) {
        if (pin == null || pin.trim().isEmpty()) {
            callback.onCommandResponse("PIN_REQUIRED");
        } else {
            String deviceError = getDeviceError();
            if (deviceError != null) {
                callback.onCommandResponse(deviceError);
            } else if (simCommandSender != null) {
                String command = "CLCK=\"SC\"," + (enable ? "1" : "0") + ",\"" + pin + "\"";
                // Only the enable flag is logged, not the command, which contains the PIN.
                Log.d("SIM_CARD", "Sending SIM lock command (enable: " + enable + ")");
                simCommandSender.sendAt(response -> {
                    Log.d("SIM_CARD", "Enable/Disable SIM lock response: " + response);
                    if (callback != null) {
                        callback.onCommandResponse(response);
                    }
                }, command, true);
            } else {
                callback.onCommandResponse(simStatusDeviceError);
            }
        }
    }

    /**
     * fallbackContext is used only when appContext is null. The finally block clears the unlock
     * flags even with no context or a failing cancel, so the next lock reply starts the flow
     * again.
     */
    public final void cancelUnlockNotification(Context fallbackContext) {
        try {
            Context appCtx = appContext != null ? appContext.getApplicationContext() : null;
            if (appContext == null && fallbackContext != null) {
                appCtx = fallbackContext.getApplicationContext();
            }
            if (appCtx == null) {
                return;
            }

            NotificationManager notificationManager =
                    (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFY_ID_SIM_PIN_UNLOCK);
            }
        } catch (Exception ex) {
            Log.w("SIM_CARD", "cancelPinUnlockNotification failed", ex);
        } finally {
            unlockActive = false;
            unlockType = SIM_UNLOCK_MODE_NONE;
        }
    }

    /**
     * READY after a timed-out unlock means the PIN was accepted. Any other reply, including
     * another timeout, counts as a failed attempt.
     */
    public final void onUnlockTimeoutCheck(String response) {
        String status = classifySimState(response);
        if (simStatusReady.equals(status)) {
            Log.d("SIM_CARD", "CPIN? shows READY after unlock timeout, treat as success");
            notifyPinResult("PIN解锁成功", true);
            checkCpinStatus(null, 3);
        } else {
            onPinAttemptFailed();
        }
    }

    /**
     * Success cancels the notification first. The result is posted to the main looper and dropped
     * when pinCallback is null.
     */
    public final void notifyPinResult(String message, boolean success) {
        if (success) {
            cancelUnlockNotification(null);
        }

        Context context = appContext;
        Handler handler = new Handler(context != null ? context.getMainLooper() : Looper.getMainLooper());
        if (pinCallback != null) {
            handler.post(() -> pinCallback.onResult(success, message));
        }
    }

    /**
     * Every modem answer goes through handlePinUnlockResponse. A missing device is reported as a
     * failure without counting an attempt.
     */
    public final void submitPin(int remainingAttempts, String pin) {
        CommandResponseListener callback = response -> handlePinUnlockResponse(remainingAttempts, response);
        String deviceError = getDeviceError();
        if (deviceError != null) {
            notifyPinResult("设备未连接", false);
        } else if (simCommandSender != null) {
            // A PIN of 1234 is sent as CPIN="1234".
            simCommandSender.sendAt(callback, "CPIN=\"" + pin + "\"", true);
        } else {
            notifyPinResult("AT接口无效", false);
        }
    }

    /**
     * Uses the same success test as the PIN path. A failure message carries the raw reply, and no
     * attempt counter is kept for PUK.
     */
    public final void onPukResult(String response) {
        boolean ok = response != null && !response.toUpperCase(Locale.ROOT).contains("ERROR")
                && okResponsePattern.matcher(response).find();

        String message = ok ? "PUK解锁成功，新PIN已设置" : "PUK解锁失败: " + response;
        notifyPukResult(message, ok);
        if (ok) {
            // As after a PIN unlock: the state leaves SIM PUK through the normal CPIN? path.
            checkCpinStatus(null, 3);
        }
    }

    /**
     * Unlike unlockWithPin, there is no simState check. Both values must be non-blank, and they
     * are sent as CPIN="puk","newPin".
     */
    public final void unlockWithPuk(String puk, String newPin) {
        if (puk == null || puk.trim().isEmpty() || newPin == null || newPin.trim().isEmpty()) {
            notifyPukResult("PUK码或新PIN码不能为空", false);
            return;
        }

        String deviceError = getDeviceError();
        if (deviceError != null) {
            notifyPukResult("设备未连接", false);
            return;
        }

        if (simCommandSender != null) {
            simCommandSender.sendAt(this::onPukResult,
                    "CPIN=\"" + puk + "\",\"" + newPin + "\"", true);
        } else {
            notifyPukResult("AT接口无效", false);
        }
    }

    /**
     * Same flow as notifyPinResult, but the result goes to pukCallback.
     */
    public final void notifyPukResult(String message, boolean success) {
        if (success) {
            cancelUnlockNotification(null);
        }

        Context context = appContext;
        Handler handler = new Handler(context != null ? context.getMainLooper() : Looper.getMainLooper());
        if (pukCallback != null) {
            handler.post(() -> pukCallback.onResult(success, message));
        }
    }
}
