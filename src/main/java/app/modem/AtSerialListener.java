/*
 * Bridges serial-port events to AtModemController. A successful connect (status 1) marks the
 * controller connected, replaces the AT log session, builds a new AtChannel that writes through
 * writeRaw, registers onUrc with it, and one second later on the main looper calls initModem if
 * still connected. Any other status, or an IO error, clears the connected flag, closes the log and
 * unregisters onUrc. Incoming bytes reach the channel as text only while connected; parsed URCs
 * come back through onUrc and are fanned out to the controller's listeners as NAME:data strings.
 */
package app.modem;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.serial.SerialConnection;
import app.serial.SerialEventListener;
import app.telephony.AtCommandLog;
import app.telephony.AtCommandLogFileWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AtSerialListener implements SerialEventListener {

    public final AtModemController controller;

    public AtSerialListener(AtModemController controller) {
        this.controller = controller;
    }

    @Override
    public final void onConnected(int status) {
        if (status == 1) {
            controller.connected = true;
            Log.d(AtModemController.TAG, "cmd, onSerialConnect,connected.");

            Context ctx = controller.context;
            if (ctx != null) {
                // Replace any previous AT log session with a fresh one
                synchronized (AtCommandLog.LOCK) {
                    AtCommandLogFileWriter previous = AtCommandLog.session;
                    if (previous != null) {
                        previous.stop();
                        previous.executor.shutdown();
                        AtCommandLog.session = null;
                    }
                    try {
                        AtCommandLogFileWriter writer = new AtCommandLogFileWriter();
                        writer.start(ctx.getApplicationContext());
                        AtCommandLog.session = writer;
                    } catch (Exception e) {
                        Log.e("AtCommandLogCapture", "Failed to start AT log session", e);
                        AtCommandLog.session = null;
                    }
                }
            }

            // A new channel per connect; its output goes to writeRaw, which needs
            // controller.serialConnection to be set.
            controller.commandManager = new AtChannel(this::writeRaw);
            // The method reference is stored so the very same object can later be removed from
            // urcListeners.
            controller.urcListener = this::onUrc;

            if (!controller.commandManager.urcListeners.contains(controller.urcListener)) {
                controller.commandManager.urcListeners.add(controller.urcListener);
            }

            Log.d(AtModemController.TAG, "USB device connected, waiting 1 seconds before sending init commands...");
            // Checking connected after the delay skips init when a disconnect or IO error came
            // within that second.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (controller.connected) {
                    Log.d(AtModemController.TAG, "Sending init commands after 1 second delay");
                    controller.initModem();
                } else {
                    Log.w(AtModemController.TAG, "Device disconnected during init delay, skipping init commands");
                }
            }, 1000);
        } else {
            // The channel itself is kept; only this listener is removed from it.
            controller.connected = false;
            AtCommandLog.close();
            if (controller.commandManager != null && controller.urcListener != null) {
                controller.commandManager.urcListeners.remove(controller.urcListener);
            }
            Log.e(AtModemController.TAG, "cmd, onSerialConnectError, disconnect.");
        }
    }

    @Override
    public final void onIoError(Exception e) {
        // Same cleanup as a failed connect.
        controller.connected = false;
        AtCommandLog.close();
        if (controller.commandManager != null && controller.urcListener != null) {
            controller.commandManager.urcListeners.remove(controller.urcListener);
        }
        Log.e(AtModemController.TAG, "cmd, onSerialIoError." + e.toString());
    }

    @Override
    public final void onSerialRead(byte[] data) {
        // Bytes arriving while disconnected are dropped without being logged.
        if (controller.connected) {
            AtCommandLog.logReceived(data);
            // Synchronizing on this listener keeps reads from different threads from interleaving
            // inside the channel.
            synchronized (this) {
                // Decoded with the platform default charset, UTF-8 on Android.
                String s = new String(data);
                if (controller.commandManager != null) {
                    controller.commandManager.onDataReceived(s);
                }
            }
        }
    }

    /**
     * Maps the numeric type to a name and sends NAME:data to every non-null listener, e.g. type 17
     * with data X becomes STK_DISPLAY_TEXT:X, the form StkUrcHandler splits at its first colon.
     */
    public final void onUrc(UrcMessage result) {
        Log.d(AtModemController.TAG, "URC received: type=" + UrcTypeNames.nameOf(result.type) + ", data=" + result.data);
        String typeName;
        switch (result.type) {
            case 1:
                typeName = "INCOMING_CALL";
                break;
            case 2:
                typeName = "CALL_END";
                break;
            case 3:
                typeName = "INCOMING_NUMBER";
                break;
            case 4:
                typeName = "NEW_SMS";
                break;
            case 5:
                typeName = "IMS_STATUS";
                break;
            case 6:
                typeName = "SIGNAL_CHANGE";
                break;
            case 7:
                typeName = "NETWORK_REG";
                break;
            case 8:
                typeName = "BATTERY_STATUS";
                break;
            case 9:
                typeName = "CIEV_STATUS";
                break;
            case 10:
                typeName = "CGEV_STATUS";
                break;
            case 11:
                typeName = "LPAPOSTDATA";
                break;
            case 12:
                typeName = "LPADOWNLOADDONE";
                break;
            case 13:
                typeName = "LPANOTIFICATION";
                break;
            case 14:
                typeName = "PIN_STATUS";
                break;
            case 15:
                typeName = "STK_GET_INPUT";
                break;
            case 16:
                typeName = "STK_GET_INKEY";
                break;
            case 17:
                typeName = "STK_DISPLAY_TEXT";
                break;
            case 18:
                typeName = "STK_SESSION_END";
                break;
            case 19:
                typeName = "STK_MENU_CMD";
                break;
            case 20:
                typeName = "STK_PLAY_TONE";
                break;
            case 21:
                typeName = "STK_SEND_SHORT_MESSAGE";
                break;
            case 22:
                typeName = "DIAL_ERROR";
                break;
            case 23:
                typeName = "UNKNOWN";
                break;
            default:
                // Any type outside 1 to 23 ends here with a NullPointerException, and no listener
                // is told.
                throw new NullPointerException();
        }
        String urc = typeName + ":" + result.data;

        // Copying lets listeners change the list during dispatch without a
        // ConcurrentModificationException.
        List<UrcListener> snapshot = new ArrayList<>(controller.listeners);
        for (UrcListener listener : snapshot) {
            if (listener != null) {
                listener.onUrcReceived(urc);
            }
        }
    }


    /**
     * Throws when no SerialConnection exists, e.g. after release or before openPort has connected.
     */
    public final void writeRaw(byte[] data) throws IOException {
        SerialConnection conn = controller.serialConnection;
        if (conn == null) {
            // sneakyThrow always throws, so this throw only satisfies flow analysis; callers get a
            // checked Exception the signature does not declare.
            throw sneakyThrow(new Exception("Socket not initialized"));
        }
        conn.ioManager.write(data, false);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is rethrown unchanged.
        throw (T) thrown;
    }
}
