package com.cmcc.travelerdialer.manager;

import app.call.CallInfo;

import java.util.Objects;

/**
 * Tracks a single call's state and number, plus a count of modem-reported calls used to hold back
 * a disconnect while a suppressed waiting call exists.
 */
public class CallStateManager {

    /** State machine for the single tracked modem call. */
    private final CallInfo mCall = new CallInfo();

    /** Phone number of the current call. */
    private String phoneNumber = null;

    /**
     * Tracks how many modem-reported calls are currently active.
     * 0: no call, 1: one call, 2+: suppressed waiting call or other overflow.
     */
    private int modemCallCount = 0;

    private final OnCallStateChangedCallback callback;

    public interface OnCallStateChangedCallback {
        /**
         * Fires whenever call or phone-number state changes. The status is
         * null unless a state change to 0, 4 or 6 is reported.
         */
        void onCallStateChanged(CallInfo call, String phoneNumber, int state, Integer status);
    }

    public CallStateManager(OnCallStateChangedCallback callback) {
        this.callback = Objects.requireNonNull(callback);
    }

    /** Clear the phone number. */
    public void clearPhoneNumber() {
        phoneNumber = null;
    }

    /** Ensure at least one modem call is tracked. */
    public void ensurePrimaryModemCall() {
        if (modemCallCount < 1) {
            modemCallCount = 1;
        }
    }

    public CallInfo getCall() {
        return mCall;
    }

    /** Current call state, or 7 when there is no call object. */
    public int getCallState() {
        // mCall is final and set at declaration, so it is never null here and 7 is not returned.
        if (mCall != null) {
            return mCall.state;
        }
        return 7;
    }

    public int getModemCallCount() {
        return modemCallCount;
    }

    /** Current phone number, possibly null. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Whether the current state is one of 0, 4, 2 or 3. */
    public boolean isActiveCallState() {
        final CallInfo call = mCall;
        if (call == null) {
            return false;
        }
        final int callState = call.state;
        return callState == 0
                || callState == 4
                || callState == 2
                || callState == 3;
    }

    /** True unless the call is in state 4 or 0. */
    public boolean isCanRinging() {
        if (mCall != null) {
            return mCall.state != 4 && mCall.state != 0;
        }
        return false;
    }

    /** Mark a suppressed waiting call while the call is in state 0. */
    public void markSuppressedWaitingCall() {
        // Only raises a count of 0 or 1 to 2; a higher count is left as is.
        if (getCallState() == 0 && modemCallCount <= 1) {
            modemCallCount = 2;
        }
    }

    public void setModemCallCount(int count) {
        // Negative counts are clamped to 0.
        modemCallCount = Math.max(0, count);
    }

    /** Set a new phone number and notify listeners. */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        if (callback != null) {
            // The state is passed unchanged and the status is always null here.
            callback.onCallStateChanged(mCall, phoneNumber, mCall.state, null);
        }
    }

    /** Update only the call state, preserving the existing phone number. */
    public void setState(int newState) {
        if (mCall != null) {
            // The count is reset before the callback fires, so listeners see 0 for state 6.
            if (newState == 6) {
                modemCallCount = 0;
            }
            mCall.state = newState;
            final Integer status;
            // Status mapping: state 0 gives 2, state 4 gives 1, state 6 gives 0, anything else
            // null.
            if (newState == 0 || newState == 4 || newState == 6) {
                status = newState == 0 ? 2
                        : newState == 4 ? 1
                        : 0;
            } else {
                status = null;
            }
            if (callback != null) {
                callback.onCallStateChanged(mCall, phoneNumber, newState, status);
            }
        }
    }

    /** Update both phone number and call state. */
    public void setStateWithNumber(int newState, String phoneNumber) {
        // Unlike setState, state 6 here leaves modemCallCount unchanged.
        this.phoneNumber = phoneNumber;
        if (mCall != null) {
            mCall.state = newState;
        }
        final Integer status;
        if (newState == 0 || newState == 4 || newState == 6) {
            status = newState == 0 ? 2
                    : newState == 4 ? 1
                    : 0;
        } else {
            status = null;
        }
        if (callback != null) {
            callback.onCallStateChanged(mCall, this.phoneNumber, newState, status);
        }
    }

    /**
     * While more than one modem call is tracked, decrements the count and
     * returns false; otherwise resets the count and returns true.
     */
    public boolean tryConsumeModemCallDisconnect() {
        // Example: with a count of 3, two disconnects return false (3 to 2, 2 to 1) and the third
        // returns true and sets 0.
        if (modemCallCount > 1) {
            modemCallCount--;
            return false;
        }
        modemCallCount = 0;
        return true;
    }
}
