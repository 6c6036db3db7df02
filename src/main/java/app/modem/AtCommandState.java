/*
 * Integer states for an AtCommand, numbered 1 to 6 from WAITING_ECHO to ERROR, with a lookup that
 * turns a state into a log label.
 */
package app.modem;

public abstract class AtCommandState {
    public static final int WAITING_ECHO = 1;
    public static final int WAITING_PROMPT = 2;
    public static final int RESP_DATA = 3;
    public static final int WAITING_FINAL = 4;
    public static final int COMPLETED = 5;
    public static final int ERROR = 6;

    /**
     * Used by AtCommand.toString; a value outside 1 to 6 gives the text "null", not a null
     * reference.
     */
    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "WAITING_ECHO";
            case 2:
                return "WAITING_RESPONSE";
            case 3:
                return "WAITING_INPUT";
            case 4:
                return "WAITING_FINAL";
            case 5:
                return "COMPLETED";
            case 6:
                return "ERROR";
            default:
                return "null";
        }
    }
}
