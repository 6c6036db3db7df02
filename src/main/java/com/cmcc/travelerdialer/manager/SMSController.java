/*
 * Receives SMS PDUs sent in as hex text and decodes them with the platform SmsMessage. A single
 * message goes straight to storage, the incoming overlay and the registered listeners;
 * concatenated parts are buffered by reference, part count and sender until every part has
 * arrived. Concatenation info comes from the user data header, read first at the offset the 3GPP
 * SMS-DELIVER layout gives and, when that fails while TP-UDHI is set, found by scanning the bytes.
 * Outgoing text of up to 70 chars goes as one PDU; longer text is split into 67-char parts, and
 * each part is queued as a CMGS= command only after the previous part succeeded. The lazily built
 * singleton holds the application context, the part cache and the listener list.
 */
package com.cmcc.travelerdialer.manager;

import app.telephony.HexUtils;
import app.telephony.PduBuilder;

import app.at.AtCommandFormatter;

import app.modem.SmsSendCallback;
import app.modem.SmsResultListener;
import app.modem.AtModemController;

import android.content.Context;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.callnotify.SmsNotifier;

public class SMSController {
    /**
     * Information element identifiers for concatenation headers: 0x00 carries a one-byte
     * reference, 0x08 a two-byte reference.
     */
    private static final int UDH_IEI_CONCATENATED_8BIT = 0x00;
    private static final int UDH_IEI_CONCATENATED_16BIT = 0x08;
    /**
     * TP-UDHI flag in the first TPDU octet; it is set when the user data begins with a header.
     */
    private static final int TP_UDHI_BIT = 0x40;

    /**
     * Concatenation fields from one header; partNumber stays mutable so onNewSMSReceived can map a
     * part number of 0 to 1.
     */
    public static class ConcatInfo {
        final int refNumber;
        final int totalParts;
        int partNumber;

        public ConcatInfo(int ref, int total, int part) {
            this.refNumber = ref;
            this.totalParts = total;
            this.partNumber = part;
        }
    }

    /**
     * Parts collected so far for one long message, keyed by part number; a repeated part number
     * overwrites the earlier body.
     */
    public static class MultipartSms {
        int totalParts;
        TreeMap<Integer, String> parts = new TreeMap<>();

        private MultipartSms() {
        }
    }

    /**
     * Double-checked locking on the volatile instance field: only the first call's context is
     * kept, and contexts passed on later calls are ignored.
     */
    public static SMSController getInstance(Context context) {
        if (instance == null) {
            synchronized (SMSController.class) {
                if (instance == null) {
                    instance = new SMSController(context);
                }
            }
        }
        return instance;
    }

    /**
     * Called with the sender ("unknown" when absent) and the full text, for both single and
     * reassembled messages.
     */
    public interface OnSmsReceivedListener {
        void onSmsReceived(String senderNumber, String messageBody);
    }

    private final String TAG = "SMSController:ACME_DEVICE";
    private final Context mContext;
    private static volatile SMSController instance;
    /**
     * Keyed by hex reference, part count and sender; an entry is removed only once all of its
     * parts have been joined.
     */
    private final Map<String, MultipartSms> multipartCache = new HashMap<>();
    /**
     * Each notification loop iterates over a copy, so a listener may remove itself during its
     * callback without breaking the loop.
     */
    private List<OnSmsReceivedListener> smsReceivedListener = new ArrayList<>();
    /**
     * UCS2 limits: a single message holds up to 70 characters and a concatenated part holds 67,
     * because the header takes room in the user data.
     */
    private static final int MAX_SINGLE_UCS2_CHARS = 70;
    private static final int MAX_CONCAT_UCS2_CHARS = 67;

    /**
     * Static route into the private sendConcatPart, used by the success callback to send the next
     * part on the same controller.
     */
    public static void forwardConcatPart(
            com.cmcc.travelerdialer.manager.SMSController smsController,
            AtModemController atController,
            String destNumber,
            String smsText,
            int refNumber,
            int totalParts,
            int part,
            SmsResultListener callback
    ) {
        smsController.sendConcatPart(
                atController,
                destNumber,
                smsText,
                refNumber,
                totalParts,
                part,
                callback
        );
    }

    private SMSController(Context context) {
        // Stores the application context rather than the caller's, since the singleton outlives
        // any caller.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the offset read as the UDHL byte of an SMS-DELIVER, or -1 when the PDU is too short
     * or TP-UDHI is clear. When this offset misses and TP-UDHI is set, parseConcatenationInfo falls
     * back to a byte scan.
     */
    private int getUdhlIndexForDeliver(byte[] pdu) {
        if (pdu == null || pdu.length < 5) {
            return -1;
        }

        // The SMSC length counts octets (type of address and number), so the TPDU follows them.
        int smscLen = pdu[0] & 0xFF;
        int curPos = smscLen + 1;

        if (curPos + 1 >= pdu.length) {
            return -1;
        }

        int tpFirst = pdu[curPos++] & 0xFF;
        if ((tpFirst & TP_UDHI_BIT) == 0) {
            return -1;
        }

        if (curPos >= pdu.length) {
            return -1;
        }
        // Originating address length in digits, followed by the type-of-address byte
        int oaLen = pdu[curPos] & 0xFF;
        curPos++;
        // Address digits are packed two per byte, so 11 digits take (11+1)/2 = 6 bytes, plus one
        // byte for the type of address.
        curPos += (oaLen + 1) / 2 + 1;

        // PID, DCS, SCTS and UDL
        curPos += 1 + 1 + 7 + 1;

        if (curPos >= pdu.length) {
            return -1;
        }

        // Example: an SMSC length of 7 puts the first octet at 8 and the address length at 9; an
        // 11-digit address gives 10 + 7 = 17, and the 10 fixed bytes give UDHL index 27.
        return curPos;
    }

    /**
     * 动态搜索：在PDU中寻找UDH
     */
    private ConcatInfo findUdhDynamically(byte[] pdu) {
        try {
            // Each byte is tried as a UDHL from 1 to 20 whose next bytes open a concatenation IE
            // of the matching length (3 for 8-bit, 4 for 16-bit); the first position that parses
            // to a ConcatInfo wins.
            for (int i = 0; i < pdu.length - 5; i++) {
                int possibleUdhl = pdu[i] & 0xFF;

                if (possibleUdhl < 1 || possibleUdhl > 20) {
                    continue;
                }

                if (i + 1 + possibleUdhl > pdu.length) {
                    continue;
                }

                if (pdu[i + 1] == UDH_IEI_CONCATENATED_8BIT && pdu[i+2] == 3) {
                    Log.d(TAG, "Found potential 8-bit UDH at index " + i);
                    ConcatInfo info = parseUdhFromPosition(pdu, i + 1, possibleUdhl);
                    if (info != null) {
                        return info;
                    }
                }

                if (pdu[i + 1] == UDH_IEI_CONCATENATED_16BIT && pdu[i+2] == 4) {
                    Log.d(TAG, "Found potential 16-bit UDH at index " + i);
                    ConcatInfo info = parseUdhFromPosition(pdu, i + 1, possibleUdhl);
                    if (info != null) {
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null array, ends the scan with null.
            Log.e(TAG, "findUdhDynamically error", e);
        }
        return null;
    }

    /**
     * 从指定位置开始解析UDH IE
     */
    private ConcatInfo parseUdhFromPosition(byte[] pdu, int position, int udhl) {
        try {
            int pos = position;
            int endPos = position + udhl;

            // Walks the IEs as identifier, length and data, stopping once fewer than two header
            // bytes remain.
            while (pos + 2 <= endPos) {
                int iei = pdu[pos++] & 0xFF;
                int iel = pdu[pos++] & 0xFF;

                // An IE that runs past the header or the array rejects the whole header instead of
                // being skipped.
                if (pos + iel > pdu.length || pos + iel > endPos) {
                    Log.w(TAG, "Invalid IE length: " + iel);
                    return null;
                }
                int ieEnd = pos + iel;

                // 8-bit concatenation (0x00)
                if (iei == UDH_IEI_CONCATENATED_8BIT && iel >= 3) {
                    int ref = pdu[pos++] & 0xFF;
                    int total = pdu[pos++] & 0xFF;
                    int part = pdu[pos++] & 0xFF;

                    // Part 0 passes here and is later mapped to 1; a part above the total fails,
                    // and the loop moves on to the next IE.
                    if (total > 0 && total <= 255 && part >= 0 && part <= total) {
                        return new ConcatInfo(ref, total, part);
                    }
                }

                // 16-bit concatenation (0x08)
                if (iei == UDH_IEI_CONCATENATED_16BIT && iel >= 4) {
                    int refHigh = pdu[pos++] & 0xFF;
                    int refLow = pdu[pos++] & 0xFF;
                    // Example: bytes 0x12 and 0x34 give reference 0x1234 = 4660.
                    int ref = (refHigh << 8) | refLow;
                    int total = pdu[pos++] & 0xFF;
                    int part = pdu[pos++] & 0xFF;

                    if (total > 0 && total <= 255 && part >= 0 && part <= total) {
                        return new ConcatInfo(ref, total, part);
                    }
                }

                // Jumps to the IE's end however many data bytes were read, so longer IEs and
                // unknown identifiers are skipped whole.
                pos = ieEnd;
            }

        } catch (Exception e) {
            Log.e(TAG, "parseUdhFromPosition error", e);
        }
        return null;
    }

    /**
     * Returns the concatenation fields of a received PDU, or null for a plain message or when
     * parsing throws.
     */
    private ConcatInfo parseConcatenationInfo(byte[] pdu) {
        try {
            int udhlIndex = getUdhlIndexForDeliver(pdu);

            if (udhlIndex >= 0) {
                int udhl = pdu[udhlIndex] & 0xFF;
                int udhStart = udhlIndex + 1;

                // The header must fit in the array; when it does not, or it holds no concatenation
                // IE, the fixed-offset result is dropped.
                if (udhl > 0 && udhStart + udhl <= pdu.length) {
                    ConcatInfo info = parseUdhFromPosition(pdu, udhStart, udhl);
                    if (info != null) {
                        Log.d(TAG, "Parsed concat info (3GPP position): " +
                                "ref=" + info.refNumber + ", total=" + info.totalParts + ", part=" + info.partNumber);
                        return info;
                    }
                }
            }

            // Without TP-UDHI the message has no header, and a scan could only match its other bytes.
            int firstOctetIndex = (pdu[0] & 0xFF) + 1;
            if (firstOctetIndex >= pdu.length || (pdu[firstOctetIndex] & TP_UDHI_BIT) == 0) {
                return null;
            }

            Log.d(TAG, "3GPP UDH position not found or no concat IE, trying dynamic search...");
            ConcatInfo info = findUdhDynamically(pdu);

            return info;
        } catch (Exception e) {
            Log.e(TAG, "UDH parsing error", e);
            return null;
        }
    }

    /**
     * Sends one slice of the text and, on its success, calls forwardConcatPart for the next part.
     * The caller's callback gets one success after the last part, or the first error or timeout,
     * after which no more parts are sent.
     */
    private void sendConcatPart(
            AtModemController atController,
            String destNumber,
            String smsText,
            int refNumber,
            int totalParts,
            int partNumber,
            SmsResultListener callback
    ) {
        int textLen = smsText.length();

        if (partNumber < 1 || partNumber > totalParts) {
            Log.e(TAG, "Invalid partNumber: " + partNumber + ", totalParts=" + totalParts);
            if (callback != null) {
                callback.onError("Invalid long SMS part number");
            }
            return;
        }

        // Example: 150 chars in 3 parts; part 3 starts at (3-1)*67 = 134, and min(16, 67) = 16
        // chars end it at 150.
        int startIndex = (partNumber - 1) * MAX_CONCAT_UCS2_CHARS;
        int remaining = textLen - startIndex;
        int endIndex = startIndex + Math.min(remaining, MAX_CONCAT_UCS2_CHARS);

        String partText = smsText.substring(startIndex, endIndex);

        byte[] pdu = PduBuilder.buildConcatSmsPdu(
                destNumber,
                partText,
                refNumber,
                totalParts,
                partNumber
        );

        Log.d(TAG, "Sending SMS part " + partNumber + "/" + totalParts +
                ", chars=" + partText.length() + ", pduLen=" + pdu.length);

        String pduHex = HexUtils.toHex(pdu);
        // One less than the PDU length is passed with the CMGS= prefix.
        int smscLen = pdu.length - 1;

        // Wraps the caller's callback so that each success chains the next part.
        SmsResultListener futureCallback = new SmsResultListener() {
            @Override
            public void onSuccess() {
                if (partNumber < totalParts) {
                    forwardConcatPart(
                            SMSController.this,
                            atController,
                            destNumber,
                            smsText,
                            refNumber,
                            totalParts,
                            partNumber + 1,
                            callback
                    );
                } else {
                    if (callback != null) callback.onSuccess();
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Send SMS part " + partNumber + " failed: " + error);
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onTimeout() {
                Log.e(TAG, "Send SMS part " + partNumber + " timeout");
                if (callback != null) callback.onTimeout();
            }
        };
        if (atController.commandManager != null) {
            atController.commandManager.enqueueCommand(
                    AtCommandFormatter.withPrefix(smscLen, "CMGS="),
                    true, 20000L, new SmsSendCallback(futureCallback), pduHex
            );
        } else {
            Log.d(AtModemController.TAG,"atCommandHandler Object is null.");
            // Without a command manager the chain stops, and the error reaches the caller through
            // the wrapper.
            futureCallback.onError("atCommandHandler Object is null.");
        }
    }

    /**
     * Entry for modem reports: the text is either prefixed CMT: or NEW_SMS: with the hex after the
     * first '|', or is bare hex.
     */
    public void onNewSMSReceived(String data) {
        try {
            Log.d(TAG, "Raw SMS: " + data);

            String pduHex;
            if (data.startsWith("CMT:") || data.startsWith("NEW_SMS:")) {
                String[] parts = data.split("\\|", 2);
                pduHex = (parts.length > 1) ? parts[1] : "";
            } else {
                pduHex = data.trim();
            }

            byte[] pdu = HexUtils.fromHex(pduHex);
            // Empty PDUs are discarded before any parsing.
            if (pdu == null || pdu.length == 0) {
                Log.e(TAG, "Invalid PDU length");
                return;
            }

            // The 3gpp format is tried first, and 3gpp2 only when that yields null.
            android.telephony.SmsMessage msg = android.telephony.SmsMessage.createFromPdu(pdu, "3gpp");
            if (msg == null) {
                msg = android.telephony.SmsMessage.createFromPdu(pdu, "3gpp2");
            }
            if (msg == null) {
                Log.e(TAG, "Failed to create SmsMessage");
                return;
            }

            // 先尝试拼接UDH解析
            ConcatInfo ci = parseConcatenationInfo(pdu);

            if (ci != null) {
                // 长短信片段
                if (ci.partNumber == 0) {
                    ci.partNumber = 1;
                }
                handleMultipartSms(msg, ci);
            } else {
                // 普通短信（GSM7 / UCS2）都走这里
                handleCompleteSms(msg);
            }

        } catch (Exception e) {
            // Any failure while parsing or dispatching is logged and the report dropped;
            // exceptions from listeners of single messages end up here too.
            Log.e(TAG, "SMS processing error", e);
        }
    }

    private void handleMultipartSms(android.telephony.SmsMessage msg, ConcatInfo ci) {
        String senderNumber = msg.getOriginatingAddress();

        if (senderNumber == null) {
            senderNumber = "unknown";
        }

        // 防止 ref 为负数
        String key = String.format("%04X_%d_%s", (ci.refNumber & 0xFFFF), ci.totalParts, senderNumber);

        MultipartSms mp = multipartCache.get(key);
        if (mp == null) {
            mp = new MultipartSms();
            mp.totalParts = ci.totalParts;
            multipartCache.put(key, mp);
            Log.d(TAG, "Created new multipart SMS cache entry: " + key);
        }

        // Clamps the part into 1..totalParts, so part 5 of 3 would overwrite slot 3.
        int safePartIndex = Math.min(ci.partNumber, ci.totalParts);
        safePartIndex = Math.max(1, safePartIndex);

        mp.parts.put(safePartIndex, msg.getMessageBody());

        // Because every key lies in 1..totalParts, a count equal to totalParts means each part is
        // present.
        if (mp.parts.size() == mp.totalParts) {
            StringBuilder full = new StringBuilder();
            for (int i = 1; i <= mp.totalParts; i++) {
                if (mp.parts.containsKey(i)) {
                    full.append(mp.parts.get(i));
                }
            }

            // Class, status and timestamp come from the part that completed the set, not from the
            // first part.
            handleCompleteMultipartSms(
                    senderNumber,
                    msg.getMessageClass().name(),
                    msg.getStatus(),
                    full.toString(),
                    msg.getTimestampMillis());

            multipartCache.remove(key);
        }
    }

    /**
     * Saves the message, shows the overlay and notifies listeners; a failing save is logged and
     * does not stop the overlay or the listeners.
     */
    private void handleCompleteSms(android.telephony.SmsMessage msg) {
        if (msg == null || msg.getMessageBody() == null) {
            return;
        }

        Log.d(TAG, "完整消息: " + msg.getMessageBody());

        SmsNotifier notifier = new SmsNotifier(mContext);

        String smsBody = msg.getMessageBody();
        try {
            notifier.saveSms(smsBody, msg);
        } catch (Exception e) {
            Log.e("SmsNotificationManager:ACME_DEVICE", "处理短信异常", e);
        }

        IncomingSmsOverlayManager.getInstance(mContext).showIncomingSms(
                msg.getOriginatingAddress() != null ? msg.getOriginatingAddress() : "unknown",
                msg.getMessageBody());

        if (smsReceivedListener != null) {
            List<OnSmsReceivedListener> listeners = new ArrayList<>(smsReceivedListener);
            for (OnSmsReceivedListener l : listeners) {
                Log.d(TAG, "notify one completed sms received.");
                l.onSmsReceived(msg.getOriginatingAddress() != null ? msg.getOriginatingAddress() : "unknown",
                        msg.getMessageBody());
            }
        }
    }

    /**
     * Same steps as handleCompleteSms for a joined text, but any exception from the overlay or a
     * listener is caught here.
     */
    private void handleCompleteMultipartSms(String senderNumber, String messageClass, int status, String fullMsg, long timestamp) {
        try {
            SmsNotifier notifier = new SmsNotifier(mContext);
            try {
                notifier.saveLongSms(messageClass, fullMsg, status, senderNumber, timestamp);
            } catch (Exception e) {
                Log.e("SmsNotificationManager:ACME_DEVICE", "处理长短信异常", e);
            }

            IncomingSmsOverlayManager.getInstance(mContext).showIncomingSms(senderNumber, fullMsg);

            List<OnSmsReceivedListener> listeners = new ArrayList<>(smsReceivedListener);
            for (OnSmsReceivedListener l : listeners) {
                Log.d(TAG, "notify one multipart sms received.");
                l.onSmsReceived(senderNumber, fullMsg);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to handle complete multipart SMS", e);
        }
    }

    /**
     * When no modem controller is available the method returns without calling the callback.
     */
    public void sendSms(String destNumber, String messageText, boolean isSelfSend, SmsResultListener callback) {
        AtModemController atController = AtModemController.getInstance(mContext);

        if (atController == null) {
            Log.e(TAG, "ATCmdInterface is null, cannot send SMS");
            return;
        }

        if (null == messageText) {
            // A null text is sent as one empty single message.
            messageText = "";
        }

        int textLen = messageText.length();

        // 单条短信
        if (textLen <= MAX_SINGLE_UCS2_CHARS) {
            byte[] pdu = PduBuilder.buildSmsPdu(destNumber, messageText);
            String pduHex = HexUtils.toHex(pdu);
            int smscLen = pdu.length - 1;

            if (atController.commandManager != null) {
                atController.commandManager.enqueueCommand(
                        AtCommandFormatter.withPrefix(smscLen, "CMGS="),
                        true, 20000L, new SmsSendCallback(callback), pduHex
                );
            } else {
                Log.d(AtModemController.TAG,"atCommandHandler Object is null.");
                if (callback != null) {
                    callback.onError("atCommandHandler Object is null.");
                }
            }

            return;
        }

        // 长短信
        int totalParts = (textLen + MAX_CONCAT_UCS2_CHARS - 1) / MAX_CONCAT_UCS2_CHARS;
        // The reference is the low 8 bits of the current time, so it ranges over 0..255.
        int refNumber = (int) (System.currentTimeMillis() & 0xFFL);

        Log.d(TAG, "Sending concatenated SMS, totalChars=" + textLen +
                ", totalParts=" + totalParts + ", ref=" + refNumber);

        sendConcatPart(
                atController,
                destNumber,
                messageText,
                refNumber,
                totalParts,
                1,  // 从第1部分开始
                callback
        );
    }

    public void removeSmsReceivedListener(SMSController.OnSmsReceivedListener listener) {
        smsReceivedListener.remove(listener);
    }

    /**
     * Appends to the listener list rather than replacing it; null and duplicates are ignored.
     */
    public void setOnSmsReceivedListener(SMSController.OnSmsReceivedListener listener) {
        if (listener != null && !smsReceivedListener.contains(listener)) {
            smsReceivedListener.add(listener);
        }
    }


}
