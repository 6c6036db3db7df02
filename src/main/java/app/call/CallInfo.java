package app.call;

/**
 * The state of the one tracked call: 0 active, 2 dialing, 3 alerting, 4 incoming, 5 incoming
 * shown, 6 ended, 7 no call.
 */
public final class CallInfo {

    public int state = 7;
}
