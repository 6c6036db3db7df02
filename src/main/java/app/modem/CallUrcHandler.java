/*
 * Reacts to call-related modem URC lines by testing them for substrings in a fixed order, updating
 * the shared CallStateManager and driving UI and audio through the service held by ServiceRef. An
 * incoming-call line queries the modem with CLCC, an incoming-number line opens InCallActivity and
 * loops the default ringtone, and connect and disconnect lines stop that ringtone. An alerting
 * CIEV line refreshes the foreground notification. Incoming or alerting events that arrive while
 * ringing is refused, or while the call state is 0, are marked as suppressed waiting calls, and
 * disconnect URCs act only when tryConsumeModemCallDisconnect accepts them.
 */
package app.modem;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import app.call.CallInfo;
import app.callnotify.ServiceNotifier;
import app.log.DebugLog;
import app.usb.ServiceRef;
import audio.usb.LocalRingToneController;
import com.cmcc.travelerdialer.manager.CallStateManager;
import com.cmcc.travelerdialer.service.SerialUsbService;
import com.cmcc.travelerdialer.ui.InCallActivity;

import java.util.regex.Pattern;

/**
 * Handles call-state related modem URCs and updates call/notification/audio state.
 */
public final class CallUrcHandler implements UrcHandler {

    /**
     * Used without a null check in every branch, so it must be non-null; the other two fields are
     * null-checked before use.
     */
    public final CallStateManager callStateManager;
    public final AtModemController atCommandSender;
    public final ServiceRef serviceHost;

    public CallUrcHandler(CallStateManager callStateManager,
                          AtModemController atCommandSender,
                          ServiceRef serviceHost) {
        this.callStateManager = callStateManager;
        this.atCommandSender = atCommandSender;
        this.serviceHost = serviceHost;
    }

    @Override
    public boolean handle(String trimmedUrc) {
        // Branches are substring tests taken in this order, and the first match returns true. A
        // line containing both CALL_END and CONNECT therefore goes to the disconnect branch.
        if (trimmedUrc.contains("INCOMING_CALL")) {
            if (callStateManager.isCanRinging()) {
                if (atCommandSender != null) {
                    // The CLCC reply is only logged here; the caller's number reaches call state
                    // through the INCOMING_NUMBER branch.
                    atCommandSender.sendAt(response -> DebugLog.log("Get Incoming Number: ", response, "CallUrcHandler"), "CLCC", true);
                }
                callStateManager.setModemCallCount(1);
                callStateManager.setState(4);
            } else {
                // When ringing is refused the call state is left as it is, and only the
                // suppressed-waiting mark is recorded.
                callStateManager.markSuppressedWaitingCall();
                Log.d("CallUrcHandler", "Ignored incoming during active call, modemCallCount="
                        + callStateManager.getModemCallCount());
            }
            return true;
        }
        if (trimmedUrc.contains("CALL_END") || trimmedUrc.contains("NO CARRIER")) {
            // A false result drops the disconnect without changing state or stopping the ringtone.
            if (!callStateManager.tryConsumeModemCallDisconnect()) {
                Log.d("CallUrcHandler", "Ignored disconnect URC for suppressed waiting call, modemCallCount="
                        + callStateManager.getModemCallCount());
                return true;
            }
            callStateManager.setState(6);
            stopLocalRing();
            return true;
        }
        if (trimmedUrc.contains("CONNECT")) {
            Log.d("CallUrcHandler", "handleCallConnected");
            callStateManager.ensurePrimaryModemCall();
            callStateManager.setState(0);
            stopLocalRing();
            return true;
        }
        if (trimmedUrc.contains("INCOMING_NUMBER")) {
            // A null result skips the state change, the activity and the ringtone, but the line
            // still counts as handled.
            String num = AtModemController.extractQuoted(trimmedUrc);
            DebugLog.log("Phone number: ", num, "CallUrcHandler");
            if (num != null) {
                callStateManager.setStateWithNumber(4, num);
                if (serviceHost != null) {
                    Intent intent = new Intent(serviceHost.service, InCallActivity.class);
                    intent.putExtra("phoneNumber", num);
                    intent.putExtra("call_status", "ring");
                    intent.putExtra("call_type", "0");
                    // NEW_TASK is required because the activity is started from a service context,
                    // and REORDER_TO_FRONT brings an existing InCallActivity forward instead of
                    // stacking a new one.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    serviceHost.service.startActivity(intent);
                    LocalRingToneController controller = serviceHost.service.ringToneController;
                    if (controller != null) {
                        // Stopped first because the mediaPlayer field is replaced with a new
                        // player just below.
                        controller.stop();
                        // Loops the device's default ring tone until the call is answered or ends.
                        try {
                            // When no default ringtone is set the URI can be null. toString then
                            // throws, the catch logs the error and no tone plays.
                            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                                    controller.context, RingtoneManager.TYPE_RINGTONE);
                            Log.d("LocalRingToneController:ACME_DEVICE",
                                    "RingTone URI. :" + ringtoneUri.toString());
                            controller.mediaPlayer = new MediaPlayer();
                            controller.mediaPlayer.setDataSource(controller.context, ringtoneUri);
                            // The stream type must be set before prepare, and STREAM_RING makes
                            // the ring volume apply.
                            controller.mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            controller.mediaPlayer.setLooping(true);
                            controller.mediaPlayer.prepare();
                            controller.mediaPlayer.start();
                        } catch (Exception e) {
                            Log.d("LocalRingToneController:ACME_DEVICE", "start tone error.");
                        }
                    }
                }
            }
            return true;
        }
        if (trimmedUrc.contains("CIEV_STATUS")) {
            boolean alertingSlot = false;
            if (!trimmedUrc.trim().isEmpty()) {
                // Matches only an active sounder indicator, with optional spaces after the colon.
                // For example, CIEV_STATUS: "SOUNDER",1 sets alertingSlot, while "SOUNDER",0
                // leaves every state unchanged.
                Pattern ciev = Pattern.compile("CIEV_STATUS:\\s*\"SOUNDER\",1");
                alertingSlot = ciev.matcher(trimmedUrc).find();
            }
            if (alertingSlot) {
                // State 0 is the value the CONNECT branch sets, so an alert arriving during that
                // state is treated as a waiting call.
                if (callStateManager.getCallState() == 0) {
                    callStateManager.markSuppressedWaitingCall();
                    Log.d("CallUrcHandler", "Ignored alerting CIEV during active call, modemCallCount="
                            + callStateManager.getModemCallCount());
                } else {
                    callStateManager.setState(3);
                    if (serviceHost != null) {
                        SerialUsbService service = serviceHost.service;
                        ServiceNotifier notifier = service.foregroundNotifier;
                        if (notifier != null) {
                            // The notification reads call data from the service's own
                            // CallStateManager, which may not be the instance held in this
                            // handler.
                            CallStateManager serviceCallState = service.callStateManager;
                            if (serviceCallState != null) {
                                CallInfo call = serviceCallState.getCall();
                                String phoneNumber = serviceHost.service.callStateManager.getPhoneNumber();
                                try {
                                    notifier.startForegroundCompat(notifier.buildNotification(call, phoneNumber), call);
                                } catch (Exception e) {
                                    Log.e("ServiceNotification:ACME_DEVICE",
                                            "Failed to update foreground notification", e);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        if (trimmedUrc.contains("CGEV_STATUS")) {
            // Other CGEV lines are consumed with no effect.
            if (trimmedUrc.contains("NW PDN DEACT")) {
                if (callStateManager.tryConsumeModemCallDisconnect()) {
                    callStateManager.setState(6);
                    stopLocalRing();
                } else {
                    Log.d("CallUrcHandler", "Ignored CGEV disconnect for suppressed waiting call, modemCallCount="
                            + callStateManager.getModemCallCount());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing when there is no service host or no ringtone controller.
     */
    private void stopLocalRing() {
        if (serviceHost == null) {
            return;
        }
        // Silences the local ring tone started for an incoming call.
        LocalRingToneController controller = serviceHost.service.ringToneController;
        if (controller != null) {
            controller.stop();
        }
    }

}
