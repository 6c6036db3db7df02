/*
 * Runs as a sticky foreground service that owns the USB modem telephony stack: onCreate starts the
 * notification, takes a reference on a shared shutdown receiver, then builds the controllers on a
 * worker thread and waits up to ten seconds for them. Modem URCs arrive in onAtUrc and pass
 * through a chain of handlers, while dial, hang-up, answer, DTMF and OTA requests go out as AT
 * commands. CallStateManager reports each state change to onCallStateUpdate, which refreshes the
 * notification and fans out to the coordinator and the listener lists. onDestroy undoes this and
 * releases the shutdown receiver once its count reaches zero.
 */
package com.cmcc.travelerdialer.service;

import app.usb.ServiceRef;
import app.usb.UsbEventHandler;
import app.usb.CallStateListener;
import app.usb.ServiceBinder;
import app.usb.ResultCallback;

import app.telephony.HexUtils;

import app.log.DebugLog;

import app.modem.UrcHandler;
import app.modem.UrcHandlerRegistry;
import app.modem.CallUrcHandler;
import app.modem.AtModemController;
import app.modem.StkUrcHandler;
import app.modem.GtAppOtaCallback;
import app.modem.UrcListener;
import app.modem.ImsUrcHandler;
import app.modem.NetworkUrcHandler;
import app.modem.SmsUrcHandler;

import app.call.CallInfo;

import app.callnotify.ServiceNotifier;

import app.config.Session;
import app.config.AppSettings;

import audio.usb.AudioController;
import audio.TelephonyCoordinator;
import audio.usb.DeviceMonitor;
import audio.usb.LocalRingToneController;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cmcc.travelerdialer.api.CallApi.TelephonyStatusListener;
import com.cmcc.travelerdialer.api.ErrorLogUtils;
import com.cmcc.travelerdialer.manager.BluetoothController;
import com.cmcc.travelerdialer.manager.CallStateManager;
import com.cmcc.travelerdialer.manager.SMSController;
import com.cmcc.travelerdialer.manager.ServiceStatusTracker;
import com.cmcc.travelerdialer.manager.UsbDeviceController;
import com.cmcc.travelerdialer.manager.UsbLifecycleCoordinator;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SerialUsbService extends Service {
    private static final String TAG = "SerialUsbServiceCMCC_DEVICE";
    public UsbDeviceController usbController;
    public AtModemController atHelper;
    public BluetoothController bluetoothController;
    public DeviceMonitor deviceMonitor;
    public LocalRingToneController ringToneController;
    public SMSController smsController;
    /**
     * Set in onCreate to the latest created service; as a static it is shared by the whole
     * process.
     */
    public static SerialUsbService instance;
    /**
     * Created in the constructor and returned for every bind, so all clients share one binder tied
     * to this instance.
     */
    public final ServiceBinder binder;
    public AudioController audioController;
    public ExecutorService executor;
    /**
     * Main-thread handler for state changes that follow modem replies; while it is null, callers
     * run that work inline.
     */
    public Handler mainHandler;
    public volatile boolean serviceRunning;
    public UsbLifecycleCoordinator lifecycleCoordinator;
    public UrcHandlerRegistry urcRouter;
    public TelephonyCoordinator telephonyCoordinator;
    public UrcListener urcListener;
    /**
     * Listener lists are copied before each notification loop, so a callback that adds or removes
     * a listener doesn't disturb the loop in progress.
     */
    public final ArrayList<CallStateListener> callStateListeners = new ArrayList<>();
    public boolean translationOn = false;
    public ServiceNotifier foregroundNotifier;
    public int pinAttemptsLeft = 3;
    public CallStateManager callStateManager;
    public ServiceStatusTracker serviceStatusTracker;
    public final ArrayList<TelephonyStatusListener> telephonyListeners =
            new ArrayList<>();
    /**
     * Kept in a final field so onDestroy removes the same object it registered; a fresh method
     * reference may be a different object.
     */
    public final ServiceStatusTracker.ServiceStatusListener statusListener =
            this::onServiceStatusChange;
    /**
     * One listener's exception is logged and does not stop delivery of the SMS to the rest.
     */
    public final SMSController.OnSmsReceivedListener smsListener =
            (phoneNumber, message) -> {
                ArrayList<TelephonyStatusListener> listeners = new ArrayList<>(telephonyListeners);
                for (TelephonyStatusListener l : listeners) {
                    if (l != null) {
                        try {
                            l.onNewSMSMessage(phoneNumber, message);
                        } catch (Exception e) {
                            Log.e(TAG + "_SERVICE", "Error notifying SMS listener", e);
                        }
                    }
                }
            };

    public SerialUsbService() {
        Log.d(TAG + "_SERVICE", "Service on SerialUsbService()");
        binder = new ServiceBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        foregroundNotifier = new ServiceNotifier(this);
        // Created first because the notification below and the URC and audio components built
        // later all read from it.
        callStateManager = new CallStateManager(this::onCallStateUpdate);
        CallInfo call = callStateManager.getCall();
        String phoneNumber = callStateManager.getPhoneNumber();
        try {
            foregroundNotifier.startForegroundCompat(
                    foregroundNotifier.buildNotification(call, phoneNumber),
                    call);
        } catch (Exception e) {
            Log.e("ServiceNotification:CMCC_DEVICE", "Failed to start foreground service", e);
            // If the service can't enter the foreground it stops itself, but onCreate still goes
            // on with the rest of the setup.
            foregroundNotifier.service.stopSelf();
        }
        instance = this;
        Log.d(TAG + "_SERVICE", "Service , onCreate.");
        // The shutdown receiver is shared and reference-counted across service instances.
        synchronized (AppSettings.class) {
            Context context = getApplicationContext();
            // Every onCreate raises the count, even when the receiver already exists, so onDestroy
            // can decrement without unregistering too early.
            AppSettings.counter++;
            String statusMsg;
            if (AppSettings.session != null) {
                statusMsg = "Shutdown receiver already registered, refCount=" + AppSettings.counter;
            } else {
                // Only the first instance creates and registers the receiver for both shutdown
                // actions; later ones just raise the count.
                AppSettings.session = new Session();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.ACTION_SHUTDOWN");
                filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
                ContextCompat.registerReceiver(
                        context,
                        AppSettings.session,
                        filter,
                        4);
                statusMsg = "Dynamic shutdown receiver registered for ACTION_SHUTDOWN";
            }
            Log.d("ShutdownCapabilityWatcher:CMCC_DEVICE", statusMsg);
        }
        // Runs last, after the notification is up, because it blocks onCreate for up to ten
        // seconds.
        initializeWithTimeout();
    }

    public void initializeWithTimeout() {
        // One worker thread runs initComponents and stays alive until onDestroy shuts the executor
        // down.
        executor =
                Executors.newSingleThreadExecutor(
                        r -> {
                            Thread t = new Thread(r, "SerialUsbService-worker");
                            t.setDaemon(false);
                            return t;
                        });
        mainHandler = new Handler(Looper.getMainLooper());
        Future<?> initFuture = executor.submit(() -> initComponents());
        try {
            // Blocks the calling thread, the main thread when called from onCreate, until
            // initComponents finishes or ten seconds pass.
            initFuture.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Log.e(TAG + "_SERVICE", "Service initialization timeout", e);
            // On timeout the worker is interrupted and the service keeps running with whatever
            // fields initComponents had set so far; other failures are only logged.
            initFuture.cancel(true);
        } catch (Exception e) {
            Log.e(TAG + "_SERVICE", "Service initialization failed", e);
        }
    }

    public void initComponents() {
        // Fields are set in dependency order: the URC handlers need the modem, status and SMS
        // controllers, and the coordinators built last need Bluetooth and audio.
        usbController = UsbDeviceController.getInstance(this);
        atHelper = AtModemController.getInstance(this);
        if (AudioController.instance == null) {
            AudioController.instance = new AudioController(this);
        }
        audioController = AudioController.instance;
        serviceStatusTracker = ServiceStatusTracker.getInstance();
        serviceStatusTracker.addStatusChangeListener(statusListener);
        smsController = SMSController.getInstance(this);
        smsController.setOnSmsReceivedListener(smsListener);
        if (DeviceMonitor.instance == null) {
            // Double-checked creation of the shared DeviceMonitor under its class lock, so
            // concurrent callers end up with one instance.
            synchronized (DeviceMonitor.class) {
                if (DeviceMonitor.instance == null) {
                    DeviceMonitor.instance = new DeviceMonitor(this);
                }
            }
        }
        deviceMonitor = DeviceMonitor.instance;
        ringToneController = new LocalRingToneController(this);
        // onAtUrc asks these handlers in the registry's iteration order and stops at the first
        // that accepts a URC.
        urcRouter = new UrcHandlerRegistry();
        ServiceRef callServiceRef = new ServiceRef(this);
        CallUrcHandler callHandler =
                new CallUrcHandler(callStateManager, atHelper, callServiceRef);
        urcRouter.addHandler(callHandler);
        ImsUrcHandler imsHandler = new ImsUrcHandler(serviceStatusTracker, usbController);
        urcRouter.addHandler(imsHandler);
        SmsUrcHandler smsHandler = new SmsUrcHandler(smsController);
        urcRouter.addHandler(smsHandler);
        NetworkUrcHandler networkHandler = new NetworkUrcHandler(usbController);
        urcRouter.addHandler(networkHandler);
        StkUrcHandler stkHandler = new StkUrcHandler();
        urcRouter.addHandler(stkHandler);
        // Stored in a field so onDestroy can remove this exact object; the contains check keeps a
        // second registration out of the modem's list.
        urcListener = this::onAtUrc;
        if (!atHelper.listeners.contains(urcListener)) {
            atHelper.listeners.add(urcListener);
        }
        UsbEventHandler base = new UsbEventHandler(this);
        lifecycleCoordinator =
                new UsbLifecycleCoordinator(this, usbController, base);
        lifecycleCoordinator.start();
        bluetoothController = BluetoothController.getInstance(this);
        telephonyCoordinator =
                new TelephonyCoordinator(this, bluetoothController, audioController, callStateManager);
        bluetoothController.start();
        // Added only after the controller starts, and removed again in onDestroy before the
        // coordinator is cleared.
        bluetoothController.addListener(telephonyCoordinator);
        // The connected-headset lookup is made only when the Bluetooth permission check passes;
        // otherwise the permission is asked for, and BluetoothController looks once it is granted.
        if (bluetoothController.checkConnectedBluetoothPermission()) {
            bluetoothController.updateConnectedHeadset(headsetName -> onBluetoothHeadsetConnected(headsetName));
        } else {
            bluetoothController.requestBluetoothPermission(this);
        }
    }

    public void onAtUrc(String urc) {
        // A DIAL_ERROR URC in state 2, the state dialNumber sets before dialing, ends the outbound
        // call here and skips the handlers; in any other state it is routed like any other URC.
        if (urc != null && urc.startsWith("DIAL_ERROR:")) {
            CallStateManager manager = callStateManager;
            if (manager != null && manager.getCallState() == 2) {
                Log.w(TAG + "_SERVICE", "DIAL_ERROR while Dialing, end outbound call");
                onDialFailed("ERROR");
                return;
            }
        }
        UrcHandlerRegistry router = urcRouter;
        // Null URCs and URCs without a colon reach no handler.
        if (urc != null && urc.contains(":")) {
            Log.d("AtUrcRouter", "AT URC: " + urc);
            // The first handler that accepts the URC stops the dispatch.
            for (UrcHandler handler : router.handlers) {
                // A handler that throws is logged and the next handler is tried.
                try {
                    if (handler.handle(urc)) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e("AtUrcRouter", "URC handler error", e);
                }
            }
        }
    }

    /**
     * Called for each state change: refreshes the notification, then informs the coordinator, the
     * call-state listeners and the telephony listeners, and finally sends CALL_ON or CALL_OFF.
     */
    public void onCallStateUpdate(
            CallInfo call, String phoneNumber, int state, Integer audioRouteState) {
        Log.d(TAG + "_SERVICE", "current call state:" + state);
        if (foregroundNotifier != null) {
            try {
                // Rebuilds the notification from the current call and number; a failure is logged
                // and the rest of the update still runs.
                foregroundNotifier.startForegroundCompat(
                        foregroundNotifier.buildNotification(call, phoneNumber), call);
            } catch (Exception e) {
                Log.e(
                        "ServiceNotification:CMCC_DEVICE",
                        "Failed to update foreground notification",
                        e);
            }
        }
        if (telephonyCoordinator != null) {
            telephonyCoordinator.onCallStateChanged(state);
        }
        ArrayList<CallStateListener> cl = new ArrayList<>(callStateListeners);
        for (CallStateListener listener : cl) {
            try {
                if (listener != null) {
                    listener.onCallStateChanged(state);
                }
            } catch (Exception e) {
                Log.e(TAG + "_SERVICE", "Error notifying call state listener", e);
            }
        }
        // Telephony listeners hear of the change only when an audio route state is given; null
        // skips them.
        if (audioRouteState != null) {
            ArrayList<TelephonyStatusListener> listeners = new ArrayList<>(telephonyListeners);
            for (TelephonyStatusListener l : listeners) {
                if (l != null) {
                    try {
                        l.onCallStateChange(audioRouteState);
                    } catch (Exception e) {
                        Log.e(
                                TAG + "_SERVICE",
                                "Error notifying call state change listener",
                                e);
                    }
                }
            }
        }
        // Only two states produce events: 2, set by dialNumber, gives CALL_ON, and 6, set when a
        // call is ended locally, gives CALL_OFF.
        if (state == 2) {
            notifyEventAction("CALL_ON");
        } else if (state == 6) {
            notifyEventAction("CALL_OFF");
        }
    }

    public void notifyEventAction(String action) {
        ArrayList<TelephonyStatusListener> listeners = new ArrayList<>(telephonyListeners);
        for (TelephonyStatusListener l : listeners) {
            if (l != null) {
                try {
                    l.onEventAction(action);
                } catch (Exception e) {
                    Log.e(TAG + "_SERVICE", "Error notifying event action listener", e);
                }
            }
        }
    }

    public void onBluetoothHeadsetConnected(String headsetName) {
        String currentState = bluetoothController.getConnectedHeadsetName();
        // The reported name is stored only when none is stored yet, so a known headset name is
        // kept.
        if (currentState == null || currentState.isEmpty()) {
            bluetoothController.setConnectedHeadsetName(headsetName);
        }
        if (telephonyCoordinator != null) {
            // Mode 1 when a headset name is reported and 2 when it is null; 2 is also
            // getAudioState's fallback.
            if (headsetName != null) {
                telephonyCoordinator.setAudioMode(1);
            } else {
                telephonyCoordinator.setAudioMode(2);
            }
        }
    }

    public void onServiceStatusChange(int newStatus) {
        Log.d(
                TAG + "_SERVICE",
                "onStatusChange: " + newStatus + ". listeners count:" + telephonyListeners.size());
        // Every status other than STATE_SERVICE_CONNECT reaches listeners as
        // STATE_SERVICE_INVALID, so they only ever see those two values.
        int telephonyStatus = ServiceStatusTracker.STATE_SERVICE_INVALID;
        if (newStatus == ServiceStatusTracker.STATE_SERVICE_CONNECT) {
            telephonyStatus = ServiceStatusTracker.STATE_SERVICE_CONNECT;
        }
        for (TelephonyStatusListener listener : new ArrayList<>(telephonyListeners)) {
            if (listener != null) {
                try {
                    listener.onServiceStatusChange(telephonyStatus);
                } catch (Exception e) {
                    ErrorLogUtils.logError(
                            e,
                            new StringBuilder("Error notifying listener: "),
                            TAG + "_SERVICE");
                }
            }
        }
    }

    public void dialNumber(String phoneNumber) {
        // Empty numbers, and requests made while a call is already in an active state, are refused
        // before any state changes.
        if (TextUtils.isEmpty(phoneNumber)) {
            Log.w(TAG + "_SERVICE", "dial blocked: phone number is null or empty");
            return;
        }
        if (callStateManager != null && callStateManager.isActiveCallState()) {
            Log.w(TAG + "_SERVICE", "dial blocked: call already in progress");
            return;
        }
        // State moves to 2 with one modem call before the dial is sent, so a DIAL_ERROR URC
        // arriving afterwards finds the dialing state.
        if (callStateManager != null) {
            callStateManager.setModemCallCount(1);
            callStateManager.setState(2);
        }
        if (atHelper != null) {
            atHelper.dial(res -> onDialResponse(res), phoneNumber);
        }
    }

    public void hangupCall() {
        // A modem call count above 1 is lowered to 1 before the hang-up is sent; a count of 2, for
        // example, becomes 1.
        if (callStateManager != null && callStateManager.getModemCallCount() > 1) {
            Log.d(
                    TAG + "_SERVICE",
                    "hangupCall: collapse suppressed waiting count before ATH, was=" + callStateManager.getModemCallCount());
            callStateManager.setModemCallCount(1);
        }
        if (atHelper != null) {
            atHelper.sendAt(
                    res -> {
                        DebugLog.debug("hangup response: ", res, TAG + "_SERVICE");
                        // If the call still looks active once the modem has replied to the
                        // hang-up, the service forces state 6 with zero calls itself.
                        if (callStateManager != null && callStateManager.isActiveCallState()) {
                            int lastState = callStateManager.getCallState();
                            Runnable force = () -> {
                                // Checked again inside the runnable because the call state can
                                // change between posting and running.
                                if (callStateManager != null && callStateManager.isActiveCallState()) {
                                    Log.d(
                                            TAG + "_SERVICE",
                                            "hangupCall: force local DISCONNECTED after ATH OK, wasState=" + lastState);
                                    callStateManager.setModemCallCount(0);
                                    callStateManager.setState(6);
                                }
                            };
                            // Runs on the main thread when the handler exists; once onDestroy has
                            // cleared it, the reset runs on the callback's own thread.
                            if (mainHandler != null) {
                                mainHandler.post(force);
                            } else {
                                force.run();
                            }
                        }
                    },
                    "H", false);
        }
    }

    public void answerCall() {
        if (atHelper != null) {
            // Sends the answer command and only logs the reply; nothing here changes the call
            // state.
            atHelper.sendAt(
                    res -> DebugLog.debug("answer response: ", res, TAG + "_SERVICE"), "A", false);
        }
    }

    public void sendDtmf(String tone) {
        if (atHelper != null) {
            // The tone is appended to VTS= as given, with no check of its characters.
            atHelper.sendAt(
                    res -> DebugLog.debug("SendDTMF response: ", res, TAG + "_SERVICE"),
                    "VTS=" + tone, true);
        }
    }

    public void setTranslationOn(boolean enabled) {
        // Acts only when the value changes: the field is updated first, then the digit 1 or 0 is
        // sent as DTMF.
        if (translationOn != enabled) {
            Log.d(TAG + "_SERVICE", "setTranslationOn:" + enabled + " (状态变化)");
            translationOn = enabled;
            try {
                String dtmf = enabled ? "1" : "0";
                Log.d(
                        TAG + "_SERVICE",
                        "setTranslationOn (platform) sending DTMF: " + dtmf);
                sendDtmf(dtmf);
                translationOn = enabled;
            } catch (Exception e) {
                ErrorLogUtils.logError(
                        e,
                        new StringBuilder("Failed to send platform DTMF for translation: "),
                        TAG + "_SERVICE");
            }
            // The event is sent even if the DTMF send threw, since only the send sits inside the
            // try.
            notifyEventAction(enabled ? "TRANSLATE_ON" : "TRANSLATE_OFF");
        } else {
            Log.d(TAG + "_SERVICE", "setTranslationOn:" + enabled + " (状态无变化)");
        }
    }

    /**
     * Tells the call-state listeners first, then resets the manager to state 6 with zero modem
     * calls.
     */
    public void onDialFailed(String modemResponse) {
        Log.w(TAG + "_SERVICE", "Outbound dial failed: " + modemResponse);
        ArrayList<CallStateListener> listeners = new ArrayList<>(callStateListeners);
        for (CallStateListener l : listeners) {
            if (l != null) {
                try {
                    l.onDialFailed(modemResponse);
                } catch (Exception e) {
                    Log.e(TAG + "_SERVICE", "Error notifying dial failed listener", e);
                }
            }
        }
        if (callStateManager != null) {
            callStateManager.setModemCallCount(0);
            callStateManager.setState(6);
        }
    }

    public void onDialResponse(String res) {
        Log.d(TAG + "_SERVICE", "dial response: " + res);
        if (TextUtils.isEmpty(res)) {
            return;
        }
        String trimmed = res.trim();
        String normalized = trimmed.toLowerCase();
        String upper = trimmed.toUpperCase();
        // After trimming, a reply counts as failure if it ends with timeout in any case, equals
        // Generic error or ERROR ignoring case, or contains CME ERROR or CMS ERROR; for example
        // +CME ERROR: 30 fails and OK does not.
        boolean isFailure =
                normalized.endsWith("timeout")
                        || "Generic error".equalsIgnoreCase(trimmed)
                        || "ERROR".equalsIgnoreCase(trimmed)
                        || upper.contains("CME ERROR")
                        || upper.contains("CMS ERROR");
        if (!isFailure) {
            return;
        }
        final String finalRes = res;
        Runnable fail = () -> onDialFailed(finalRes);
        // The failure is posted to the main thread when a handler exists, otherwise handled inline
        // on the caller's thread.
        if (mainHandler != null) {
            mainHandler.post(fail);
        } else {
            fail.run();
        }
    }

    public void startOtaUpdate(
            int fotaPackageSize, int chunkSize, byte[] firstPartData, ResultCallback callback) {
        if (atHelper != null) {
            // Without a command manager the callback fails at once and no OTA listener is set.
            if (atHelper.commandManager == null) {
                callback.onFailure("AT interface not ready");
                return;
            }
            // Set before the command is queued, so the callback is in place for any reports that
            // follow.
            atHelper.fotaListener = callback;
            // Waits at least 300000 ms, or 1 ms per 10 bytes plus 60000 ms when that is larger:
            // 5000000 bytes gives 560000 ms, while 1000000 bytes gives 160000 and so 300000.
            long maxWaitTimeMs = Math.max(300000L, (fotaPackageSize / 10L) + 60000L);
            String command = "GTAPPOTA=" + fotaPackageSize + "," + chunkSize;
            atHelper.commandManager.enqueueCommand(
                    command,
                    true,
                    maxWaitTimeMs,
                    new GtAppOtaCallback(atHelper),
                    HexUtils.toHex(firstPartData));
        } else {
            callback.onFailure("AT helper not ready");
        }
    }

    /**
     * With a coordinator, the route comes from its audio controller, or 2 if that controller is
     * null; the service's own controller is read only when there is no coordinator.
     */
    public int getAudioState() {
        if (telephonyCoordinator != null) {
            if (telephonyCoordinator.audioController != null) {
                return telephonyCoordinator.audioController.audioRoute;
            }
            return 2;
        }
        if (audioController != null) {
            return audioController.audioRoute;
        }
        return 2;
    }

    public void setAudioMode(int audioState) {
        // Goes through the coordinator when it exists; the route is set directly only before the
        // coordinator is built or after onDestroy clears it.
        if (telephonyCoordinator != null) {
            telephonyCoordinator.setAudioMode(audioState);
        } else if (audioController != null) {
            audioController.setAudioRoute(audioState);
        }
    }

    public CallInfo getCurrentCall() {
        return callStateManager != null ? callStateManager.getCall() : null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG + "_SERVICE", "Service, onDestroy!");
        // shutdownNow interrupts the worker if initialization is still running, then waits up to
        // two seconds for it to stop.
        if (executor != null) {
            executor.shutdownNow();
            try {
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.w(
                            TAG + "_SERVICE",
                            "Background executor did not terminate in time");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears, then
                // carries on with the teardown.
                Thread.currentThread().interrupt();
                Log.w(TAG + "_SERVICE", "Interrupted while shutting down executor", e);
            }
            executor = null;
        }
        // With the handler gone, later modem callbacks run their state resets inline instead of
        // posting them.
        mainHandler = null;
        if (bluetoothController != null && telephonyCoordinator != null) {
            bluetoothController.removeListener(telephonyCoordinator);
        }
        if (telephonyCoordinator != null) {
            // Drops the coordinator's pending messages so none run after the service is gone.
            telephonyCoordinator.handler.removeCallbacksAndMessages(null);
            telephonyCoordinator = null;
        }
        if (lifecycleCoordinator != null) {
            lifecycleCoordinator.stop();
            lifecycleCoordinator = null;
        }
        if (atHelper != null) {
            if (urcListener != null) {
                // Removed before the modem helper is released, so no further URCs reach this
                // service.
                atHelper.listeners.remove(urcListener);
            }
            atHelper.release();
        }
        if (bluetoothController != null) {
            bluetoothController.stop();
        }
        if (ringToneController != null) {
            ringToneController.stop();
        }
        stopForeground(true);
        if (serviceStatusTracker != null) {
            serviceStatusTracker.removeStatusChangeListener(
                    statusListener);
        }
        if (smsController != null) {
            smsController.removeSmsReceivedListener(
                    smsListener);
        }
        synchronized (AppSettings.class) {
            if (AppSettings.session != null) {
                // Decrements but never below zero; the receiver is unregistered and the session
                // cleared only when no other instance still holds a count, so the next onCreate
                // registers a new one.
                AppSettings.counter = Math.max(0, AppSettings.counter - 1);
                if (AppSettings.counter > 0) {
                    Log.d(
                            "ShutdownCapabilityWatcher:CMCC_DEVICE",
                            "Skip unregister, refCount=" + AppSettings.counter);
                } else {
                    try {
                        getApplicationContext().unregisterReceiver(AppSettings.session);
                        Log.d(
                                "ShutdownCapabilityWatcher:CMCC_DEVICE",
                                "Dynamic shutdown receiver unregistered");
                    } catch (Exception e) {
                        Log.w(
                                "ShutdownCapabilityWatcher:CMCC_DEVICE",
                                "Failed to unregister shutdown receiver",
                                e);
                    }
                    AppSettings.session = null;
                }
            }
        }
        super.onDestroy();
    }

}
