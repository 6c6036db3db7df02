package app.modem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookup tables for CME and CMS numeric error codes. The two code spaces are separate: CME codes
 * stay below 128, and CMS codes run from 300 to 500.
 */
public abstract class CmeCmsErrors {

    /**
     * CME entries follow 3GPP TS 27.007 clause 9.2: the general errors 0 to 53 (with the
     * standard's gaps at 8, 9, 19, 28, 29 and 33 to 39), 100, then only 103, 106, 107, 111, 112,
     * 113, 126 and 127. Every other code formats as unknown.
     */
    public static final Map<Integer, String> CME_ERRORS;
    /**
     * CMS entries follow 3GPP TS 27.005 clause 3.2.5: 300 to 305, 310 to 318, 320 to 322, 330 to
     * 332, 340 and 500. The standard reserves the other values of 300 to 511.
     */
    public static final Map<Integer, String> CMS_ERRORS;

    static {
        // Both maps are filled once at class load and wrapped read-only only after every entry is
        // in. Putting a repeated code into a pair would silently replace the earlier text.
        HashMap<Integer, String> cmeMap = new HashMap<>();
        ErrorMapHelper.putPair(0,   cmeMap, "phone failure",                           1, "no connection to phone");
        ErrorMapHelper.putPair(2,   cmeMap, "phone-adaptor link reserved",             3, "operation not allowed");
        ErrorMapHelper.putPair(4,   cmeMap, "operation not supported",                  5, "PH-SIM PIN required");
        ErrorMapHelper.putPair(6,   cmeMap, "PH-FSIM PIN required",                     7, "PH-FSIM PUK required");
        ErrorMapHelper.putPair(10,  cmeMap, "SIM not inserted",                        11, "SIM PIN required");
        ErrorMapHelper.putPair(12,  cmeMap, "SIM PUK required",                        13, "SIM failure");
        ErrorMapHelper.putPair(14,  cmeMap, "SIM busy",                                15, "SIM wrong");
        ErrorMapHelper.putPair(16,  cmeMap, "incorrect password",                      17, "SIM PIN2 required");
        ErrorMapHelper.putPair(18,  cmeMap, "SIM PUK2 required",                       20, "memory full");
        ErrorMapHelper.putPair(21,  cmeMap, "invalid index",                           22, "not found");
        ErrorMapHelper.putPair(23,  cmeMap, "memory failure",                          24, "text string too long");
        ErrorMapHelper.putPair(25,  cmeMap, "invalid characters in text string",       26, "dial string too long");
        ErrorMapHelper.putPair(27,  cmeMap, "invalid characters in dial string",       30, "no network service");
        ErrorMapHelper.putPair(31,  cmeMap, "network timeout",                         32, "network not allowed - emergency calls only");
        ErrorMapHelper.putPair(40,  cmeMap, "network personalization PIN required",   41, "network personalization PUK required");
        ErrorMapHelper.putPair(42,  cmeMap, "network subset personalization PIN required", 43, "network subset personalization PUK required");
        ErrorMapHelper.putPair(44,  cmeMap, "service provider personalization PIN required", 45, "service provider personalization PUK required");
        ErrorMapHelper.putPair(46,  cmeMap, "corporate personalization PIN required", 47, "corporate personalization PUK required");
        ErrorMapHelper.putPair(48,  cmeMap, "hidden key required",                    49, "EAP method not supported");
        ErrorMapHelper.putPair(50,  cmeMap, "incorrect parameters",                   51, "command implemented but currently disabled");
        ErrorMapHelper.putPair(52,  cmeMap, "command aborted by user",                53, "not attached to network due to MT functionality restrictions");
        // The general errors end at 53 here, and 100 starts the sparse range.
        // Codes 101, 102, 104, 105, 108 to 110 and 114 to 125 have no entry and format as unknown.
        ErrorMapHelper.putPair(100, cmeMap, "unknown",                                  103, "Illegal MS");
        ErrorMapHelper.putPair(106, cmeMap, "Illegal ME",                               107, "GPRS services not allowed");
        ErrorMapHelper.putPair(111, cmeMap, "PLMN not allowed",                         112, "Location area not allowed");
        ErrorMapHelper.putPair(113, cmeMap, "Roaming not allowed in this location area", 126, "insufficient resources");
        // 127 has no partner code, so it is added directly rather than through putPair.
        cmeMap.put(127, "missing or unknown APN");
        // After wrapping, any put into CME_ERRORS throws UnsupportedOperationException.
        CME_ERRORS = Collections.unmodifiableMap(cmeMap);

        HashMap<Integer, String> cmsMap = new HashMap<>();
        ErrorMapHelper.putPair(300, cmsMap, "ME failure",                              301, "SMS service of ME reserved");
        ErrorMapHelper.putPair(302, cmsMap, "operation not allowed",                   303, "operation not supported");
        ErrorMapHelper.putPair(304, cmsMap, "invalid PDU mode parameter",              305, "invalid text mode parameter");
        ErrorMapHelper.putPair(310, cmsMap, "(U)SIM not inserted",                     311, "(U)SIM PIN required");
        ErrorMapHelper.putPair(312, cmsMap, "PH-(U)SIM PIN required",                  313, "(U)SIM failure");
        ErrorMapHelper.putPair(314, cmsMap, "(U)SIM busy",                             315, "(U)SIM wrong");
        ErrorMapHelper.putPair(316, cmsMap, "(U)SIM PUK required",                     317, "(U)SIM PIN2 required");
        ErrorMapHelper.putPair(318, cmsMap, "(U)SIM PUK2 required",                    320, "memory failure");
        ErrorMapHelper.putPair(321, cmsMap, "invalid memory index",                    322, "memory full");
        ErrorMapHelper.putPair(330, cmsMap, "SMSC address unknown",                    331, "no network service");
        ErrorMapHelper.putPair(332, cmsMap, "network timeout",                         340, "no +CNMA acknowledgement expected");

        // Code 500 has no partner code, so it is added directly rather than through putPair.
        cmsMap.put(500, "unknown error");
        CMS_ERRORS = Collections.unmodifiableMap(cmsMap);
    }

    /**
     * Formats a CME error code and returns a readable message.
     *
     * @param code the CME error code
     * @return a formatted message
     */
    public static String cmeErrorMessage(int code) {
        // The code is autoboxed for the lookup. Any value absent from the map, including negatives
        // and CMS codes, takes the unknown branch. For example, 3 gives CME Error 3: operation not
        // allowed, and 60 gives CME Error 60: Unknown error.
        String c = CME_ERRORS.get(code);
        if (c != null) {
            return "CME Error " + code + ": " + c;
        } else {
            return "CME Error " + code + ": Unknown error";
        }
    }

    /**
     * Formats a CMS error code and returns a readable message.
     *
     * @param code the CMS error code
     * @return a formatted message
     */
    public static String cmsErrorMessage(int code) {
        // For example, 301 gives CMS Error 301: SMS service of ME reserved. A CME code such as 3,
        // or 299 or 501, gives CMS Error 3: Unknown error and so on.
        String c = CMS_ERRORS.get(code);
        if (c != null) {
            return "CMS Error " + code + ": " + c;
        } else {
            return "CMS Error " + code + ": Unknown error";
        }
    }
}
