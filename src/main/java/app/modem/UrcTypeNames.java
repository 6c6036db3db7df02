/*
 * Turns a numeric URC type into a display name, which UrcMessage.toString uses when printing a
 * parsed result. Codes 1 to 23 each have a fixed name.
 */
package app.modem;

public abstract class UrcTypeNames {

    public static String nameOf(int type) {
        switch (type) {
            case 1: return "INCOMING_CALL";
            case 2: return "CALL_END";
            case 3: return "INCOMING_NUMBER";
            case 4: return "NEW_SMS";
            case 5: return "IMS_STATUS";
            case 6: return "SIGNAL_CHANGE";
            case 7: return "NETWORK_REG";
            case 8: return "BATTERY_STATUS";
            case 9: return "CIEV_STATUS";
            case 10: return "CGEV_STATUS";
            case 11: return "LPAPOSTDATA";
            case 12: return "LPADOWNLOADDONE";
            case 13: return "LPANOTIFICATION";
            case 14: return "PIN_STATUS";
            case 15: return "STK_GET_INPUT";
            case 16: return "STK_GET_INKEY";
            case 17: return "STK_DISPLAY_TEXT";
            case 18: return "STK_SESSION_END";
            case 19: return "STK_MENU_CMD";
            case 20: return "STK_PLAY_TONE";
            case 21: return "STK_SEND_SHORT_MESSAGE";
            case 22: return "DIAL_ERROR";
            case 23: return "UNKNOWN";
            // Returns the four-letter text null rather than a null reference, so toString always
            // prints a name for out-of-range codes.
            default: return "null";
        }
    }
}
