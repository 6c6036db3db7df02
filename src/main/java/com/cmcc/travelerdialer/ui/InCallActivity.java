/*
 * Runs the screen for one call. onCreate reads the launch intent before binding SerialUsbService,
 * so onServiceConnected can dial, register this screen as a call-state listener and show the
 * current state. Modem callbacks are moved onto the UI thread and go into showCallState. That
 * method sends states 6 and 7 to onCallEnded, which writes the log row on a worker thread and
 * finishes after a delay. The answer time lives in SerialServiceHolder.callStartElapsedRealtime,
 * which the timer, the notifier and the floating window all read, so it is set once per answered
 * call and cleared at its end.
 */
package com.cmcc.travelerdialer.ui;

import app.call.CallInfo;

import app.callnotify.CallNotifier;

import app.dialogs.KeypadPopup;
import app.dialogs.OptionDialog;

import app.store.room.CallRecent;

import app.usb.CallStateListener;
import app.usb.ServiceBinder;

import holder.SerialServiceHolder;

import audio.usb.AudioController;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.cmcc.travelerdialer.R;
import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.manager.DialerLocaleManager;
import com.cmcc.travelerdialer.manager.InCallFloatingWindowManager;
import com.cmcc.travelerdialer.manager.ProximitySensorManager;
import com.cmcc.travelerdialer.room.AppDatabase;
import com.cmcc.travelerdialer.service.SerialUsbService;

/**
 * In-call screen for one call, outgoing (call_status "call") or incoming ("ring"). It drives the
 * call through SerialUsbService and follows the modem call state as a CallStateListener (0 active,
 * 2 dialing, 3 alerting, 4/5 incoming, 6 ended, 7 none). While the call runs it hands on to the
 * in-call notification, the proximity screen-off and, when the screen is left, the floating
 * window. When the call ends it writes the call-log row and closes.
 */
public class InCallActivity extends AppCompatActivity
        implements android.content.ServiceConnection, CallStateListener {
    private static final String TAG = "InCallActivity:CMCCCALL";
    /**
     * The timer text is redrawn once a second.
     */
    private static final long TIMER_INTERVAL_MS = 1000L;
    /**
     * Keeps the ended or failed status on screen for 1.5 seconds before the screen closes.
     */
    private static final long FINISH_DELAY_MS = 1500L;

    /**
     * Every runnable here runs on the main thread; onDestroy removes all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SerialUsbService mSerialUsbService;
    private boolean bound;
    private CallNotifier callNotifier;
    private ProximitySensorManager proximitySensorManager;
    private KeypadPopup keypadPopup;

    private TextView mTvNumber, mTvStatus, mTvTimer;
    private View mControls;
    private Button mBtnAnswer, mBtnAudio;
    private ToggleButton mBtnMute, mBtnTranslate;

    private String phoneNumber = "";
    /**
     * With no call_status extra, the screen treats the call as outgoing.
     */
    private String callStatus = "call";
    private String callType;
    private boolean shouldAutoDial;

    // State of the call this screen shows; reset when an intent starts a new call. Its direction
    // and start are static, so a screen reopened for the running call logs that call.
    private static boolean incoming;
    private boolean callLive;
    private boolean answered;
    private boolean callEnded;
    private boolean notificationShown;
    private String dialFailureReason;
    private static long callStartTime;
    /**
     * Starts at 7 (none) until the service reports a state; onStop passes the last value to the
     * floating window.
     */
    private int callState = 7;

    /**
     * A single instance, so readCallIntent can cancel a finish still pending from the previous
     * call when a new call starts on this screen.
     */
    private final Runnable finishRunnable = this::finish;

    /** Shows the time since the call was answered, from the start time shared with the notifier. */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            long start = SerialServiceHolder.callStartElapsedRealtime;
            // Before the call is answered the start is 0 and the timer shows 0. For example, start
            // 10000 and now 75000 give 65000 ms. The max keeps a start later than now from going
            // negative.
            long elapsed = start > 0L ? Math.max(0L, SystemClock.elapsedRealtime() - start) : 0L;
            mTvTimer.setText(CallNotifier.formatElapsed(elapsed));
            // Reposts itself until onCallEnded or onDestroy removes it.
            handler.postDelayed(this, TIMER_INTERVAL_MS);
        }
    };

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_call);

        mTvNumber = findViewById(R.id.tv_in_call_number);
        mTvStatus = findViewById(R.id.tv_in_call_status);
        mTvTimer = findViewById(R.id.tv_in_call_timer);
        mControls = findViewById(R.id.ll_in_call_controls);
        mBtnAnswer = findViewById(R.id.btn_in_call_answer);
        mBtnAudio = findViewById(R.id.btn_in_call_audio);
        mBtnMute = findViewById(R.id.btn_in_call_mute);
        mBtnTranslate = findViewById(R.id.btn_in_call_translate);

        mBtnAnswer.setOnClickListener(v -> answerCall());
        findViewById(R.id.btn_in_call_hangup).setOnClickListener(v -> hangupCall());
        mBtnMute.setOnClickListener(v -> toggleMute());
        mBtnAudio.setOnClickListener(v -> chooseAudioRoute());
        mBtnTranslate.setOnClickListener(v -> toggleTranslation());
        findViewById(R.id.btn_in_call_keypad).setOnClickListener(this::toggleKeypad);

        callNotifier = new CallNotifier(this);
        callNotifier.createChannel();
        proximitySensorManager = new ProximitySensorManager(this, null);
        // The sensor is only set up here; it is registered when the call is first shown and
        // unregistered at its end.
        proximitySensorManager.initProximitySensorManager();

        // A screen re-created while its call runs must neither dial again nor restart the call.
        readCallIntent(getIntent(), savedInstanceState == null);
        mTvNumber.setText(phoneNumber);
        // Keeps the bind result so onDestroy unbinds only a service that was actually bound.
        bound = bindService(new Intent(this, SerialUsbService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * An intent that dials, or one for a ringing call, starts a new call on this screen unless
     * its call still runs. Intents from the notification and the floating window only bring the
     * running call back and keep its state.
     */
    private void readCallIntent(Intent intent, boolean mayStartCall) {
        // An empty or missing number keeps the number the screen already has.
        if (intent.hasExtra("phoneNumber") && !TextUtils.isEmpty(intent.getStringExtra("phoneNumber"))) {
            phoneNumber = intent.getStringExtra("phoneNumber");
        }
        if (intent.hasExtra("call_status")) {
            callStatus = intent.getStringExtra("call_status");
        }
        if (intent.hasExtra("call_type")) {
            callType = intent.getStringExtra("call_type");
        }
        // Dialing is requested only when a call may start, so a re-created screen never dials.
        shouldAutoDial = mayStartCall && intent.getBooleanExtra("extra_should_auto_dial", false);
        boolean ringing = "ring".equals(callStatus);
        // A ringing or dialing intent that arrives while a call is live and not ended leaves the
        // call state as it is. callStatus and callType have already been overwritten above by
        // then.
        if (mayStartCall && (shouldAutoDial || ringing) && (!callLive || callEnded)) {
            Log.d(TAG, "new call: " + phoneNumber + ", status=" + callStatus + ", type=" + callType);
            handler.removeCallbacks(finishRunnable);
            incoming = ringing;
            // An incoming call is live at once. An outgoing one becomes live only in
            // dialIfRequested.
            callLive = ringing;
            answered = false;
            callEnded = false;
            notificationShown = false;
            dialFailureReason = null;
            // The wall-clock start stamps the log row. The shared elapsed start is cleared so the
            // next answer sets it again.
            callStartTime = System.currentTimeMillis();
            SerialServiceHolder.callStartElapsedRealtime = 0L;
            mTvTimer.setText("");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this latest intent.
        setIntent(intent);
        readCallIntent(intent, true);
        mTvNumber.setText(phoneNumber);
        // When the service is not bound yet, onServiceConnected does the dial and the state
        // display later.
        if (mSerialUsbService != null) {
            dialIfRequested();
            CallInfo call = mSerialUsbService.getCurrentCall();
            showCallState(call != null ? call.state : 7);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mSerialUsbService = ((ServiceBinder) binder).service;
        SerialServiceHolder.service = mSerialUsbService;
        // The check stops a second registration if the service connects again.
        if (!mSerialUsbService.callStateListeners.contains(this)) {
            mSerialUsbService.callStateListeners.add(this);
        }
        // When no intent gave a number, the number is taken from the service's call state.
        if (TextUtils.isEmpty(phoneNumber) && mSerialUsbService.callStateManager != null
                && !TextUtils.isEmpty(mSerialUsbService.callStateManager.getPhoneNumber())) {
            phoneNumber = mSerialUsbService.callStateManager.getPhoneNumber();
            mTvNumber.setText(phoneNumber);
        }
        dialIfRequested();
        CallInfo call = mSerialUsbService.getCurrentCall();
        showCallState(call != null ? call.state : 7);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mSerialUsbService = null;
    }

    private void dialIfRequested() {
        if (!shouldAutoDial) {
            return;
        }
        // Cleared before dialing, so onNewIntent and onServiceConnected together still dial only
        // once.
        shouldAutoDial = false;
        if (TextUtils.isEmpty(phoneNumber)) {
            Log.w(TAG, "nothing to dial");
            finish();
            return;
        }
        // Set before dialing, so a state of 6 or 7 that comes back right away counts as the end of
        // this call and not as a screen reopened after its call.
        callLive = true;
        mSerialUsbService.dialNumber(phoneNumber);
    }

    @Override
    public void onCallStateChanged(int newState) {
        // The service calls listeners from the modem's threads.
        runOnUiThread(() -> showCallState(newState));
    }

    @Override
    public void onDialFailed(String reason) {
        runOnUiThread(() -> {
            // Stored so that onCallEnded keeps the failure text in place of the plain ended text.
            dialFailureReason = reason;
            mTvStatus.setText(getString(R.string.in_call_dial_failed, reason));
        });
    }

    private void showCallState(int state) {
        callState = state;
        if (state == 6 || state == 7) {
            if (callLive) {
                onCallEnded();
            } else {
                // Reopened after its call had ended: nothing to show.
                finish();
            }
            return;
        }
        // After the end, late states are ignored until readCallIntent starts a new call and clears
        // callEnded.
        if (callEnded) {
            return;
        }
        if (!callLive) {
            // Reopened for a call that was already running.
            callLive = true;
        }
        // States 4 and 5 show only the answer button; all other states show the call controls.
        boolean ringing = state == 4 || state == 5;
        mBtnAnswer.setVisibility(ringing ? View.VISIBLE : View.GONE);
        mControls.setVisibility(ringing ? View.GONE : View.VISIBLE);
        if (state == 0) {
            mTvStatus.setText(R.string.callStatusDefault);
            // Only the first active state starts the timer. A start already above 0 is kept, such
            // as one set for the same call before the screen was reopened.
            if (!answered) {
                answered = true;
                if (SerialServiceHolder.callStartElapsedRealtime <= 0L) {
                    SerialServiceHolder.callStartElapsedRealtime = SystemClock.elapsedRealtime();
                }
                handler.removeCallbacks(timerTick);
                handler.post(timerTick);
            }
        } else if (state == 2) {
            mTvStatus.setText(R.string.callStatusDialing);
        } else if (state == 3) {
            mTvStatus.setText(R.string.callStatusAlerting);
        } else if (ringing) {
            mTvStatus.setText(R.string.in_call_incoming);
        }
        showControlStates();
        // The notification and the proximity sensor start once per call; readCallIntent clears the
        // flag. The single-top intent brings a tap on the notification back through onNewIntent.
        if (!notificationShown) {
            notificationShown = true;
            callNotifier.contentIntent = PendingIntent.getActivity(this, CallNotifier.NOTIFICATION_ID,
                    new Intent(this, InCallActivity.class).putExtra("phoneNumber", phoneNumber)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            callNotifier.showNotification(phoneNumber, mTvStatus.getText().toString());
            proximitySensorManager.register();
        }
    }

    private void onCallEnded() {
        // Both 6 and 7 lead here, so the guard makes the end run only once.
        if (callEnded) {
            return;
        }
        callEnded = true;
        handler.removeCallbacks(timerTick);
        if (keypadPopup != null) {
            keypadPopup.popup.dismiss();
        }
        proximitySensorManager.unregister();
        InCallFloatingWindowManager.getInstance(this).hide();
        // Clearing the shared start stops the answer time for the notifier and the floating
        // window.
        SerialServiceHolder.callStartElapsedRealtime = 0L;
        mBtnAnswer.setVisibility(View.GONE);
        mControls.setVisibility(View.GONE);
        if (dialFailureReason == null) {
            mTvStatus.setText(R.string.callEnded);
        }
        writeCallLog();
        // A new call can cancel this delayed finish through readCallIntent.
        handler.postDelayed(finishRunnable, FINISH_DELAY_MS);
    }

    /**
     * One row per call: 0 outgoing, 1 incoming answered, -1 incoming missed (never answered),
     * stamped with the time the call began.
     */
    private void writeCallLog() {
        // For example, an incoming call that was never answered gives -1, and any outgoing call
        // gives 0.
        int direction = incoming ? (answered ? 1 : -1) : 0;
        CallRecent recent = new CallRecent(direction, phoneNumber, callStartTime);
        // The worker thread uses the application context, which still exists after this screen has
        // finished.
        Context appContext = getApplicationContext();
        new Thread(() -> {
            try {
                long id = AppDatabase.getInstance(appContext).callRecentsDao()
                        .insertReturningId(recent);
                Log.d(TAG, "call log row " + id + ": direction " + direction);
                // Only runs after the row is inserted; an exception from either step is logged and
                // not retried.
                CallApi.getInstance(appContext).notifyBadgeCountChanged();
            } catch (Exception e) {
                Log.e(TAG, "Failed to write call log", e);
            }
        }, "InCallLogWriter").start();
    }

    private void answerCall() {
        if (mSerialUsbService != null) {
            mSerialUsbService.answerCall();
        }
    }

    private void hangupCall() {
        // With no service, or after the call has ended, the button only closes the screen.
        if (mSerialUsbService == null || callEnded) {
            finish();
            return;
        }
        mSerialUsbService.hangupCall();
    }

    private void toggleMute() {
        AudioController audio = mSerialUsbService != null ? mSerialUsbService.audioController : null;
        if (audio != null) {
            // Flips the controller's field directly; showControlStates then reads it back for the
            // toggle.
            audio.muted = !audio.muted;
        }
        showControlStates();
    }

    /**
     * With a Bluetooth headset connected the route is chosen from all three (1 headset,
     * 2 earpiece, 3 speaker); without one the button switches between earpiece and speaker.
     */
    private void chooseAudioRoute() {
        SerialUsbService service = mSerialUsbService;
        if (service == null) {
            return;
        }
        // A null controller or an empty name both take the two-way toggle.
        String headset = service.bluetoothController != null
                ? service.bluetoothController.getConnectedHeadsetName() : null;
        if (!TextUtils.isEmpty(headset)) {
            new OptionDialog(this, getString(R.string.in_call_audio_title), service.getAudioState(), route -> {
                service.setAudioMode(route);
                showControlStates();
            }).show();
        } else {
            // For example, speaker (3) goes to earpiece (2), and any other route goes to speaker.
            service.setAudioMode(service.getAudioState() == 3 ? 2 : 3);
            showControlStates();
        }
    }

    private void toggleTranslation() {
        if (mSerialUsbService != null) {
            // Sends the opposite of the service's current flag, so the toggle follows the service
            // and not its own checked state.
            mSerialUsbService.setTranslationOn(!mSerialUsbService.translationOn);
        }
        showControlStates();
    }

    private void toggleKeypad(View anchor) {
        if (keypadPopup == null) {
            // Built on the first tap and reused; each digit goes to the service as a tone, or is
            // dropped while unbound.
            keypadPopup = new KeypadPopup(this, anchor, digit -> {
                if (mSerialUsbService != null) {
                    mSerialUsbService.sendDtmf(digit);
                }
            });
        }
        if (keypadPopup.popup.isShowing()) {
            keypadPopup.popup.dismiss();
        } else {
            keypadPopup.popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }

    /** Sets the toggles and the route label from the service's actual state. */
    private void showControlStates() {
        SerialUsbService service = mSerialUsbService;
        AudioController audio = service != null ? service.audioController : null;
        mBtnMute.setChecked(audio != null && audio.muted);
        mBtnTranslate.setChecked(service != null && service.translationOn);
        // Without a service, the label shows the earpiece.
        int route = service != null ? service.getAudioState() : 2;
        mBtnAudio.setText(route == 1 ? R.string.in_call_route_bluetooth
                : route == 3 ? R.string.in_call_route_speaker : R.string.in_call_route_earpiece);
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the screen is visible the floating window is hidden; onStop shows it again.
        InCallFloatingWindowManager.getInstance(this).hide();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen while the call runs keeps its timer on top of other apps.
        if (callLive && !callEnded) {
            InCallFloatingWindowManager.getInstance(this).show(
                    SerialServiceHolder.callStartElapsedRealtime, phoneNumber, callStatus, callState);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the timer tick and any pending finish.
        handler.removeCallbacksAndMessages(null);
        if (keypadPopup != null) {
            keypadPopup.popup.dismiss();
        }
        proximitySensorManager.unregister();
        if (mSerialUsbService != null) {
            // Stops callbacks from reaching a destroyed screen.
            mSerialUsbService.callStateListeners.remove(this);
        }
        if (bound) {
            unbindService(this);
            bound = false;
        }
        super.onDestroy();
    }
}
