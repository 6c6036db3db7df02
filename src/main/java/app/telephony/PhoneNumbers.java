package app.telephony;

import android.text.TextUtils;

/**
 * Phone number forms used by the call log, SMS and contact look-ups. Numbers are kept in the +86
 * form, so the same mainland number typed or received in different ways gives one key.
 */
public final class PhoneNumbers {

    private PhoneNumbers() {
    }

    /**
     * Removes separators and brings a mainland number to +86 form: "138 0013 8000", "86 13800138000"
     * and "0086-138-0013-8000" all give "+8613800138000". Other numbers keep their digits and a
     * leading '+', e.g. "10086" stays "10086". Text with no digit (an alphanumeric sender such as
     * "unknown") comes back trimmed; null gives "".
     */
    public static String normalizePhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return trimmed;
        }
        if (trimmed.startsWith("+")) {
            return "+" + digits;
        }
        if (digits.startsWith("0086")) {
            return "+86" + digits.substring(4);
        }
        if (digits.startsWith("86") && isChinaMobileNumber(digits.substring(2))) {
            return "+" + digits;
        }
        if (isChinaMobileNumber(digits)) {
            return "+86" + digits;
        }
        return digits;
    }

    /**
     * True for an 11-digit mainland China mobile number without country code: 1, then 3 to 9, then
     * nine digits.
     */
    public static boolean isChinaMobileNumber(String digits) {
        return !TextUtils.isEmpty(digits) && digits.matches("1[3-9][0-9]{9}");
    }
}
