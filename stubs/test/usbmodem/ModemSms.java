// Stand-in for the USB modem's SMS service (PDU mode, 3GPP TS 27.005 / 23.040), part of the modem
// stand-in: AT+CMGS=<length> prompts with "> ", takes the SMS-SUBMIT PDU hex up to Ctrl-Z, decodes
// it, keeps it and answers +CMGS: <mr> / OK, or +CMS ERROR for a PDU it can't read; deliver() sends
// the app SMS-DELIVER PDUs as +CMT lines, as the network would hand them to the modem.
package usbmodem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModemSms implements UsbModem.Handler {
    /** One decoded SMS-SUBMIT: the destination, the text, and for a part of a long text its header. */
    public static final class Submitted {
        public final String number, text;
        public final int dcs, ref, total, part;

        Submitted(String number, String text, int dcs, int ref, int total, int part) {
            this.number = number;
            this.text = text;
            this.dcs = dcs;
            this.ref = ref;
            this.total = total;
            this.part = part;
        }
    }

    /** Every SMS-SUBMIT the modem accepted, in order. */
    public final List<Submitted> sent = new CopyOnWriteArrayList<>();
    private final UsbModem modem;
    private int messageRef, concatRef;

    private ModemSms(UsbModem modem) {
        this.modem = modem;
    }

    /** The modem's SMS service, which takes the modem's +CMGS the first time it is asked for. */
    public static ModemSms of(UsbModem modem) {
        return (ModemSms) modem.handlers.compute("+CMGS", (n, h) -> h instanceof ModemSms ? h : new ModemSms(modem));
    }

    /**
     * A message from the network: UCS2, one PDU, or parts of 67 characters with an 8-bit
     * concatenation header, sent in the given order of part numbers (all parts in order when none
     * is given). smsc null gives an empty service-centre field.
     */
    public void deliver(String from, String smsc, String text, int... order) {
        char[] chars = text.toCharArray();
        int total = chars.length <= 70 ? 1 : (chars.length + 66) / 67;
        int ref = concatRef = (concatRef + 1) & 0xFF;
        if (order.length == 0) {
            order = new int[total];
            for (int i = 0; i < total; i++) order[i] = i + 1;
        }
        for (int part : order) {
            int start = total == 1 ? 0 : (part - 1) * 67;
            String body = text.substring(start, Math.min(chars.length, total == 1 ? chars.length : start + 67));
            ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
            tpdu.write(total == 1 ? 0x04 : 0x44); // SMS-DELIVER, no more messages waiting, TP-UDHI for a part
            address(tpdu, from, true);
            tpdu.write(0x00);
            tpdu.write(0x08);
            timestamp(tpdu);
            byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
            byte[] udh = total == 1 ? new byte[0] : new byte[]{5, 0, 3, (byte) ref, (byte) total, (byte) part};
            tpdu.write(udh.length + ud.length);
            tpdu.write(udh, 0, udh.length);
            tpdu.write(ud, 0, ud.length);
            ByteArrayOutputStream sc = new ByteArrayOutputStream();
            if (smsc == null) sc.write(0);
            else address(sc, smsc, false);
            modem.sendUnsolicited("+CMT: ," + tpdu.size(), hex(sc.toByteArray()) + hex(tpdu.toByteArray()));
        }
    }

    @Override
    public void handle(UsbModem modem, String name, String args) {
        if (!args.matches("=\\d+")) {
            modem.answer("+CMS ERROR: 304");
            return;
        }
        int length = Integer.parseInt(args.substring(1));
        ByteArrayOutputStream hex = new ByteArrayOutputStream();
        modem.payloadSink = data -> {
            for (byte b : data) {
                if (b == 0x1A) {
                    modem.payloadSink = null;
                    modem.clock.execute(() -> submit(length, hex.toString()));
                    return;
                }
                hex.write(b);
            }
        };
        modem.answer("> ");
    }

    /** 27.005 errors: 304 invalid PDU mode parameter, 331 no network service. */
    private void submit(int length, String hex) {
        Submitted s;
        try {
            s = decode(hex.trim(), length);
        } catch (RuntimeException e) {
            s = null;
        }
        if (s == null) {
            modem.answer("+CMS ERROR: 304");
        } else if (modem.cereg != 1 && modem.cereg != 5) {
            modem.answer("+CMS ERROR: 331");
        } else {
            sent.add(s);
            messageRef = (messageRef + 1) & 0xFF;
            modem.answer("+CMGS: " + messageRef, "OK");
        }
    }

    /** An SMS-SUBMIT whose length (TPDU octets) matches, with UCS2 or 8-bit data; null otherwise. */
    private static Submitted decode(String hex, int length) {
        if (!hex.matches("([0-9A-Fa-f]{2})+")) return null;
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        int p = 1 + (pdu[0] & 0xFF);
        if (pdu.length - p != length) return null;
        int fo = pdu[p++] & 0xFF;
        if ((fo & 0x03) != 0x01) return null;
        p++; // TP-MR
        int digits = pdu[p++] & 0xFF;
        boolean international = (pdu[p++] & 0xFF) == 0x91;
        StringBuilder number = new StringBuilder(international ? "+" : "");
        for (int i = 0; i < digits; i++) number.append((pdu[p + i / 2] >> (i % 2 == 0 ? 0 : 4)) & 0x0F);
        p += (digits + 1) / 2 + 1; // the digits and TP-PID
        int dcs = pdu[p++] & 0xFF;
        int vpf = (fo >> 3) & 0x03;
        p += vpf == 0 ? 0 : vpf == 2 ? 1 : 7;
        int udl = pdu[p++] & 0xFF;
        if ((dcs & 0x0C) != 0x08 && (dcs & 0x0C) != 0x04 || pdu.length - p != udl) return null;
        int ref = 0, total = 1, part = 1, start = p;
        if ((fo & 0x40) != 0) {
            int end = p + 1 + (pdu[p] & 0xFF);
            for (int i = p + 1; i + 1 < end; i += 2 + (pdu[i + 1] & 0xFF)) {
                int iei = pdu[i] & 0xFF, at = i + 2 + (iei == 0x08 ? 1 : 0);
                if (iei == 0x00 || iei == 0x08) {
                    ref = iei == 0x00 ? pdu[i + 2] & 0xFF : ((pdu[i + 2] & 0xFF) << 8) | (pdu[i + 3] & 0xFF);
                    total = pdu[at + 1] & 0xFF;
                    part = pdu[at + 2] & 0xFF;
                }
            }
            start = end;
        }
        if (start > pdu.length || part < 1 || part > total) return null;
        String text = new String(pdu, start, pdu.length - start,
                (dcs & 0x0C) == 0x08 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        return new Submitted(number.toString(), text, dcs, ref, total, part);
    }

    /** An address field: for TP-OA the digit count, for the SMSC the octet count; then type and digits. */
    private static void address(ByteArrayOutputStream out, String number, boolean countDigits) {
        String digits = number.replaceAll("[^0-9]", "");
        out.write(countDigits ? digits.length() : 1 + (digits.length() + 1) / 2);
        out.write(number.startsWith("+") ? 0x91 : 0x81);
        semiOctets(out, digits.length() % 2 == 0 ? digits : digits + "F");
    }

    /** TP-SCTS: the time now, in UTC (zone 00). */
    private static void timestamp(ByteArrayOutputStream out) {
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        semiOctets(out, String.format("%02d%02d%02d%02d%02d%02d00", c.get(java.util.Calendar.YEAR) % 100,
                c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH),
                c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE), c.get(java.util.Calendar.SECOND)));
    }

    /** Two digits an octet, the first in the low half: "8613" gives 68 31. */
    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
