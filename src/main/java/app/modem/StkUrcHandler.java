/*
 * Routes STK URC lines of the form NAME:data, as AtSerialListener.onUrc builds them, to the
 * StkController singleton. handle returns false only when the line has no STK anywhere, signalling
 * it was not handled; every other line counts as handled, even with an unknown name or no
 * controller.
 */
package app.modem;

import app.stk.ui.StkController;

import android.util.Log;

public final class StkUrcHandler implements UrcHandler {
    @Override
    public boolean handle(String urcLine) {
        // A substring test: a line such as UNKNOWN:xSTKx also passes and ends in the default
        // branch. urcLine must not be null.
        if (!urcLine.contains("STK")) {
            return false;
        }
        // Split at the first colon only, so STK_GET_INPUT:a:b gives type STK_GET_INPUT and data
        // a:b; a line with no colon gets empty data.
        String[] parts = urcLine.split(":", 2);
        String urcType = parts.length > 0 ? parts[0].trim() : "";
        String urcData = parts.length > 1 ? parts[1].trim() : "";
        StkController stkController = StkController.getInstance();
        if (stkController == null) {
            Log.e("StkUrcHandler", "StkController is null");
            return true;
        }
        switch (urcType) {
            case "STK_MENU_CMD":
                Log.d("StkUrcHandler", "STK_MENU_CMD, forwarding to StkController");
                // Menu commands pass no data to the controller.
                stkController.handleMenuCommand();
                break;
            case "STK_DISPLAY_TEXT":
                Log.d("StkUrcHandler", "STK_DISPLAY_TEXT (CSIN type=0x21), forwarding to StkController");
                stkController.handleDisplayText(urcData);
                break;
            case "STK_GET_INPUT":
                Log.d("StkUrcHandler", "STK_GET_INPUT, forwarding to StkController");
                stkController.handleGetInput(urcData);
                break;
            case "STK_GET_INKEY":
                Log.d("StkUrcHandler", "STK_GET_INKEY, forwarding to StkController");
                stkController.handleGetInkey(urcData);
                break;
            case "STK_SESSION_END":
                Log.d("StkUrcHandler", "STK_SESSION_END, forwarding to StkController");
                Log.d("STK_CTRL", "handleStkSessionEnd called, data=" + urcData);
                // After endSession the session fields are reset here as well, the same fields
                // AtModemController.release clears.
                stkController.endSession();
                stkController.sessionActive = false;
                stkController.sessionStartTime = 0L;
                stkController.pendingInput = null;
                stkController.pendingKey = null;
                stkController.menuShown = false;
                stkController.inputWaiting = false;
                break;
            case "STK_SEND_SHORT_MESSAGE":
                Log.d("StkUrcHandler", "STK_SEND_SHORT_MESSAGE (CSIN type=0x13), forwarding to StkController");
                stkController.handleSendShortMessage(urcData);
                break;
            case "STK_PLAY_TONE":
                Log.d("StkUrcHandler", "STK_PLAY_TONE, forwarding to StkController");
                stkController.handlePlayTone(urcData);
                break;
            default:
                Log.d("StkUrcHandler", "Unknown STK URC type: " + urcType);
                break;
        }
        return true;
    }
}
