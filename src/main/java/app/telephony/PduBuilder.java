package app.telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SMS-SUBMIT PDUs (3GPP TS 23.040) for AT+CMGS in PDU mode. Each starts with a 00 SMSC octet, so the
 * modem uses its stored service centre and the CMGS length is the PDU length minus one. The text
 * goes as UCS2 (DCS 08): 70 characters fit one message, and a concatenated part carries a 6-octet
 * header (8-bit reference) that leaves room for 67.
 */
public final class PduBuilder {
    /** TP-MTI SMS-SUBMIT, no validity period, TP-MR 0 so the modem assigns the reference. */
    private static final int FIRST_OCTET_SUBMIT = 0x01;
    private static final int TP_UDHI = 0x40;
    private static final int TOA_INTERNATIONAL = 0x91;
    private static final int TOA_UNKNOWN = 0x81;
    private static final int DCS_UCS2 = 0x08;

    private PduBuilder() {
    }

    public static byte[] buildSmsPdu(String destNumber, String text) {
        return build(destNumber, text, null);
    }

    /**
     * One part of a concatenated message: IEI 00 with reference, total and part number (1-based),
     * each taken modulo 256.
     */
    public static byte[] buildConcatSmsPdu(String destNumber, String text, int refNumber, int totalParts, int partNumber) {
        byte[] udh = {0x05, 0x00, 0x03, (byte) refNumber, (byte) totalParts, (byte) partNumber};
        return build(destNumber, text, udh);
    }

    private static byte[] build(String destNumber, String text, byte[] udh) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(udh == null ? FIRST_OCTET_SUBMIT : FIRST_OCTET_SUBMIT | TP_UDHI);
        out.write(0x00);
        writeAddress(out, destNumber);
        out.write(0x00);
        out.write(DCS_UCS2);
        // UTF-16BE is UCS2 for the basic plane; a character beyond it takes a surrogate pair.
        byte[] ud = (text == null ? "" : text).getBytes(StandardCharsets.UTF_16BE);
        // For UCS2 the user data length counts octets, the header included.
        out.write(ud.length + (udh == null ? 0 : udh.length));
        if (udh != null) {
            out.write(udh, 0, udh.length);
        }
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    /**
     * TP-DA: the digit count, the type of address (international for a leading '+'), then the
     * digits as swapped semi-octets with an F filler. "+8613800138000" gives 0D 91 68 31 08 10 83 00 F0.
     */
    private static void writeAddress(ByteArrayOutputStream out, String number) {
        String trimmed = number == null ? "" : number.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        out.write(digits.length());
        out.write(trimmed.startsWith("+") ? TOA_INTERNATIONAL : TOA_UNKNOWN);
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            out.write((high << 4) | low);
        }
    }
}
