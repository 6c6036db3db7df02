package app.modem;

public abstract class AtCommandState {
    /**
     * Maps states 1 to 6 to names. Any other value gives the text "null", not a null reference.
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
