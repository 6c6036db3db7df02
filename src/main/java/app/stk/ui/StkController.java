package app.stk.ui;

import app.modem.AtModemController;
import app.modem.CommandResponseListener;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cmcc.travelerdialer.simcard.StkInputActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import stk.StkDecodedCommand;
import stk.TlvItem;

/**
 * Process-wide SIM Toolkit session. StkUrcHandler hands it the proactive commands that the modem
 * reports as ^CSIN: <len>,<type>,"<hex>" (AtChannel.parseCsin passes them on as "len|type|hex").
 * It decodes their TLVs (ETSI TS 102 223), opens StkInputActivity for the user's answer and sends
 * the terminal response as AT^CSTR=<len>,"<hex>", where <len> counts the hex characters.
 * context and modem are set by AtModemController.initModem; without them nothing is shown or
 * sent.
 */
public final class StkController {
    private static final String TAG = "STK_CTRL";

    // TLV tags without the 0x80 comprehension flag
    private static final int TAG_COMMAND_DETAILS = 0x01;
    private static final int TAG_DEVICE_IDENTITIES = 0x02;
    private static final int TAG_RESULT = 0x03;
    private static final int TAG_DURATION = 0x04;
    private static final int TAG_ALPHA_IDENTIFIER = 0x05;
    private static final int TAG_TEXT_STRING = 0x0D;
    private static final int TAG_TONE = 0x0E;
    private static final int TAG_RESPONSE_LENGTH = 0x11;

    // General results of a terminal response
    private static final int RESULT_OK = 0x00;
    private static final int RESULT_TERMINATED_BY_USER = 0x10;
    private static final int RESULT_NO_RESPONSE = 0x12;
    private static final int RESULT_ME_UNABLE = 0x20;

    /** What StkPinInputDialog.onTimeout passes to sendUserResponse: the user did not answer. */
    private static final byte USER_RESPONSE_TIMEOUT = 3;
    /** A PLAY TONE without a duration lasts this long. */
    private static final int DEFAULT_TONE_MS = 500;

    public static StkController instance;

    public Context context;
    public AtModemController modem;

    /** Set by StkInputActivity while it shows; guarded by this controller's lock. */
    public SimResultCallback resultCallback;
    public StkInputActivity callbackActivity;

    /** The command being answered, and the last terminal response sent for it (hex). */
    public StkDecodedCommand sessionCommand;
    public String sessionResponse;
    /** The text or key whose terminal response is on its way. */
    public String pendingInput;
    public Byte pendingKey;
    public boolean menuShown = false;
    public boolean inputWaiting = false;
    public boolean sessionActive = false;
    public long sessionStartTime = 0L;

    /** Set by a GET INPUT with a duration: until the deadline the input screen holds back. */
    public volatile boolean timerControlledByStk = false;
    public volatile long stkTimerDeadlineMs = 0L;

    public static synchronized StkController getInstance() {
        if (instance == null) {
            instance = new StkController();
        }
        return instance;
    }

    /**
     * Takes "len|type|hex" or the bare hex. An optional outer D0 tag is stepped over; command
     * details (3 bytes) and device identities (2 bytes) are required, else null.
     */
    public static StkDecodedCommand decode(String data) {
        if (data == null) {
            return null;
        }
        String hex = data.substring(data.lastIndexOf('|') + 1).replace(" ", "");
        if ((hex.length() & 1) != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i / 2] = (byte) ((high << 4) | low);
        }
        if (bytes.length < 2) {
            return null;
        }

        int idx = 0;
        int total = bytes.length;
        if ((bytes[0] & 0xFF) == 0xD0) {
            int[] outer = tlvLength(bytes, 1);
            if (outer == null) {
                return null;
            }
            idx = outer[1];
            total = Math.min(bytes.length, outer[1] + outer[0]);
        }

        StkDecodedCommand cmd = new StkDecodedCommand();
        while (idx < total) {
            int[] l = tlvLength(bytes, idx + 1);
            if (l == null || l[1] + l[0] > total) {
                break;
            }
            cmd.tlvs.add(new TlvItem(Arrays.copyOfRange(bytes, l[1], l[1] + l[0]), bytes[idx] & 0xFF));
            idx = l[1] + l[0];
        }

        TlvItem details = cmd.find(TAG_COMMAND_DETAILS);
        TlvItem devices = cmd.find(TAG_DEVICE_IDENTITIES);
        if (details == null || details.value.length < 3 || devices == null || devices.value.length < 2) {
            return null;
        }
        cmd.commandDetailsTag = details.tag;
        cmd.commandDetails = details.value;
        cmd.deviceIdentitiesTag = devices.tag;
        cmd.deviceIdentities = devices.value;

        TlvItem text = cmd.find(TAG_TEXT_STRING);
        if (text != null && text.value.length >= 1) {
            cmd.textDcs = text.value[0] & 0xFF;
            cmd.textBytes = Arrays.copyOfRange(text.value, 1, text.value.length);
            // DCS 8 is UCS2; every other DCS is read one byte per character
            cmd.promptText = new String(cmd.textBytes,
                    cmd.textDcs == 8 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        }
        return cmd;
    }

    /** {length, value offset} of the BER-TLV length at offset (forms nn, 81 nn, 82 hh ll); else null. */
    private static int[] tlvLength(byte[] data, int offset) {
        if (offset >= data.length) {
            return null;
        }
        int first = data[offset] & 0xFF;
        if (first < 0x80) {
            return new int[] { first, offset + 1 };
        }
        if (first == 0x81 && offset + 1 < data.length) {
            return new int[] { data[offset + 1] & 0xFF, offset + 2 };
        }
        if (first == 0x82 && offset + 2 < data.length) {
            return new int[] { ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF), offset + 3 };
        }
        return null;
    }

    /** An alpha identifier: UCS2 after a leading 0x80, else one byte per character. */
    private static String alphaText(StkDecodedCommand cmd) {
        TlvItem alpha = cmd.find(TAG_ALPHA_IDENTIFIER);
        if (alpha == null || alpha.value.length == 0) {
            return null;
        }
        if ((alpha.value[0] & 0xFF) == 0x80) {
            return new String(alpha.value, 1, alpha.value.length - 1, StandardCharsets.UTF_16BE);
        }
        return new String(alpha.value, StandardCharsets.ISO_8859_1);
    }

    /** A duration item (unit 0 minutes, 1 seconds, 2 tenths; interval) in ms; 0 when absent. */
    private static long durationMs(TlvItem duration) {
        if (duration == null || duration.value.length < 2) {
            return 0L;
        }
        long interval = duration.value[1] & 0xFF;
        switch (duration.value[0] & 0xFF) {
            case 0: return interval * 60000L;
            case 1: return interval * 1000L;
            case 2: return interval * 100L;
            default: return 0L;
        }
    }

    private StkDecodedCommand beginCommand(String data) {
        StkDecodedCommand cmd = decode(data);
        if (cmd == null) {
            Log.w(TAG, "STK command could not be decoded");
            return null;
        }
        if (!sessionActive) {
            sessionActive = true;
            sessionStartTime = System.currentTimeMillis();
        }
        sessionCommand = cmd;
        sessionResponse = null;
        return cmd;
    }

    /** Starts StkInputActivity in a new task, allowed from the background as the PIN screens are. */
    private void showScreen(String mode, String title, String prompt) {
        Context ctx = context;
        if (ctx == null) {
            Log.w(TAG, "context is null, STK screen not shown: " + mode);
            return;
        }
        try {
            Intent intent = new Intent(ctx, StkInputActivity.class);
            intent.setPackage(ctx.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("stk_mode", mode);
            intent.putExtra("stk_dialog_title", title);
            intent.putExtra("stk_prompt_text", prompt);
            ctx.startActivity(intent, SimUnlockController.createBackgroundActivityOptions());
        } catch (Exception ex) {
            Log.w(TAG, "start StkInputActivity failed: " + mode, ex);
        }
    }

    /**
     * Answers the current command: command details copied from it, device identities from the
     * terminal (82) to the UICC (81), the general result, and the text string when given.
     * listener gets the modem's answer; without a command or modem it gets an ERROR line at once.
     */
    private void sendTerminalResponse(int result, byte[] text, CommandResponseListener listener) {
        StkDecodedCommand cmd = sessionCommand;
        AtModemController at = modem;
        if (cmd == null || at == null) {
            Log.w(TAG, "no STK command or modem, terminal response not sent");
            if (listener != null) {
                listener.onCommandResponse("ERROR: no STK session");
            }
            return;
        }
        StringBuilder hex = new StringBuilder();
        appendTlv(hex, 0x80 | TAG_COMMAND_DETAILS, cmd.commandDetails);
        appendTlv(hex, 0x80 | TAG_DEVICE_IDENTITIES, new byte[] { (byte) 0x82, (byte) 0x81 });
        appendTlv(hex, 0x80 | TAG_RESULT, new byte[] { (byte) result });
        if (text != null) {
            appendTlv(hex, 0x80 | TAG_TEXT_STRING, text);
        }
        sessionResponse = hex.toString();
        Log.d(TAG, "terminal response, result 0x" + String.format("%02X", result));
        at.sendAt(listener != null ? listener : response -> Log.d(TAG, "^CSTR answer: " + response),
                "^CSTR=" + hex.length() + ",\"" + hex + "\"", false);
    }

    private static void appendTlv(StringBuilder hex, int tag, byte[] value) {
        hex.append(String.format("%02X", tag));
        if (value.length >= 0x80) {
            hex.append("81");
        }
        hex.append(String.format("%02X", value.length));
        for (byte b : value) {
            hex.append(String.format("%02X", b & 0xFF));
        }
    }

    /** SET UP MENU: StkUrcHandler passes no data with it, so the menu is only noted. */
    public void handleMenuCommand() {
        if (!sessionActive) {
            sessionActive = true;
            sessionStartTime = System.currentTimeMillis();
        }
        menuShown = true;
        Log.d(TAG, "STK menu command received");
    }

    /** DISPLAY TEXT: shown for confirmation; completeDisplayText or endDisplayText answers it. */
    public void handleDisplayText(String data) {
        StkDecodedCommand cmd = beginCommand(data);
        if (cmd != null) {
            showScreen("display_text", alphaText(cmd), cmd.promptText);
        }
    }

    /** GET INPUT: text entry. A duration item starts the STK timer that holds back the screen. */
    public void handleGetInput(String data) {
        StkDecodedCommand cmd = beginCommand(data);
        if (cmd == null) {
            return;
        }
        inputWaiting = true;
        pendingInput = null;
        long ms = durationMs(cmd.find(TAG_DURATION));
        stkTimerDeadlineMs = ms > 0 ? System.currentTimeMillis() + ms : 0L;
        timerControlledByStk = ms > 0;
        showScreen("get_input", alphaText(cmd), cmd.promptText);
    }

    /** GET INKEY: asked as a confirmation; sendUserResponse sends the one key. */
    public void handleGetInkey(String data) {
        StkDecodedCommand cmd = beginCommand(data);
        if (cmd != null) {
            pendingKey = null;
            showScreen("get_inkey", alphaText(cmd), cmd.promptText);
        }
    }

    /** SEND SHORT MESSAGE: its alpha identifier is shown for confirmation. */
    public void handleSendShortMessage(String data) {
        StkDecodedCommand cmd = beginCommand(data);
        if (cmd != null) {
            showScreen("send_short_message", null, alphaText(cmd));
        }
    }

    /**
     * PLAY TONE: the tone item picks a positive (0x11), negative (0x12) or plain beep; it plays
     * for the command's duration and the response follows when it ends.
     */
    public void handlePlayTone(String data) {
        StkDecodedCommand cmd = beginCommand(data);
        if (cmd == null) {
            return;
        }
        TlvItem tone = cmd.find(TAG_TONE);
        int toneValue = tone != null && tone.value.length > 0 ? tone.value[0] & 0xFF : 0;
        int toneType = toneValue == 0x11 ? ToneGenerator.TONE_PROP_ACK
                : toneValue == 0x12 ? ToneGenerator.TONE_PROP_NACK : ToneGenerator.TONE_PROP_BEEP;
        long ms = durationMs(cmd.find(TAG_DURATION));
        int toneMs = ms > 0 ? (int) ms : DEFAULT_TONE_MS;
        try {
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            generator.startTone(toneType, toneMs);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                generator.release();
                sendTerminalResponse(RESULT_OK, null, null);
            }, toneMs);
        } catch (RuntimeException ex) {
            Log.w(TAG, "tone could not be played", ex);
            sendTerminalResponse(RESULT_ME_UNABLE, null, null);
        }
    }

    /** ^CSIN: 0,0: the SIM ended the session. The open STK screen closes. */
    public void endSession() {
        sessionActive = false;
        inputWaiting = false;
        timerControlledByStk = false;
        stkTimerDeadlineMs = 0L;
        sessionCommand = null;
        StkInputActivity activity;
        synchronized (this) {
            activity = callbackActivity;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> {
                activity.waitingForResult = true;
                if (activity.stkDialog != null) {
                    activity.stkDialog.dismissDialog();
                }
                activity.finish();
            });
        }
    }

    public void completeDisplayText() {
        sendTerminalResponse(RESULT_OK, null, null);
    }

    /** Cancel or the dialog's timeout: the user ended the session. */
    public void endDisplayText() {
        sendTerminalResponse(RESULT_TERMINATED_BY_USER, null, null);
    }

    public void completeSendShortMessage() {
        sendTerminalResponse(RESULT_OK, null, null);
    }

    public void endSendShortMessage() {
        sendTerminalResponse(RESULT_TERMINATED_BY_USER, null, null);
    }

    public void cancelInput() {
        inputWaiting = false;
        sendTerminalResponse(RESULT_TERMINATED_BY_USER, null, null);
    }

    /**
     * GET INKEY's answer from the confirm dialog: 1 confirmed, 0 declined, sent as the one key in
     * 8-bit text (for a yes/no question 01 is yes and 00 no); USER_RESPONSE_TIMEOUT reports no
     * response from the user.
     */
    public void sendUserResponse(byte response) {
        if (response == USER_RESPONSE_TIMEOUT) {
            sendTerminalResponse(RESULT_NO_RESPONSE, null, null);
            return;
        }
        pendingKey = response;
        sendTerminalResponse(RESULT_OK, new byte[] { 0x04, response }, answer -> pendingKey = null);
    }

    /**
     * Checks GET INPUT text against the command: the response length item (min, max) and, unless
     * qualifier bit 0x01 allows the alphabet, digits only (0-9, *, #, +). Returns the message to
     * show, or null when the text may be sent.
     */
    public String validateInput(String text) {
        StkDecodedCommand cmd = sessionCommand;
        if (cmd == null) {
            return "STK会话已结束";
        }
        TlvItem length = cmd.find(TAG_RESPONSE_LENGTH);
        if (length != null && length.value.length >= 2) {
            int min = length.value[0] & 0xFF;
            int max = length.value[1] & 0xFF;
            if (text.length() < min || text.length() > max) {
                return min == max ? "请输入" + min + "位字符" : "请输入" + min + "到" + max + "位字符";
            }
        }
        if ((cmd.qualifier() & 0x01) == 0 && !text.matches("[0-9*#+]*")) {
            return "只能输入数字";
        }
        return null;
    }

    /**
     * Sends GET INPUT's text: UCS2 when qualifier bit 0x02 asks for it, else 8-bit. The modem's
     * answer goes to the screen's resultCallback: OK closes it, anything else lets the user retry.
     */
    public void sendInput(String text) {
        StkDecodedCommand cmd = sessionCommand;
        boolean ucs2 = cmd != null && (cmd.qualifier() & 0x02) != 0;
        byte[] encoded = text.getBytes(ucs2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        byte[] value = new byte[encoded.length + 1];
        value[0] = (byte) (ucs2 ? 0x08 : 0x04);
        System.arraycopy(encoded, 0, value, 1, encoded.length);

        inputWaiting = false;
        pendingInput = text;
        sendTerminalResponse(RESULT_OK, value, response -> {
            pendingInput = null;
            boolean ok = response != null && !response.toUpperCase(Locale.ROOT).contains("ERROR")
                    && SimUnlockController.okResponsePattern.matcher(response).find();
            SimResultCallback callback;
            synchronized (this) {
                callback = resultCallback;
            }
            if (callback != null) {
                callback.onResult(ok, ok ? null : response);
            }
        });
    }
}
