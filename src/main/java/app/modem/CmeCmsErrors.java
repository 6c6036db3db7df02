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
     * CME entries cover 0 to 44, then only 100, 103, 106, 107, 111, 112, 113, 126 and 127. Every
     * other code formats as unknown.
     */
    public static final Map<Integer, String> CME_ERRORS;
    /**
     * CMS entries cover every value from 300 through 500 with no gaps.
     */
    public static final Map<Integer, String> CMS_ERRORS;

    static {
        // Both maps are filled once at class load and wrapped read-only only after every entry is
        // in. Putting a repeated code into a pair would silently replace the earlier text.
        HashMap<Integer, String> cmeMap = new HashMap<>();
        ErrorMapHelper.putPair(0,   cmeMap, "phone failure",                           1, "no connection to phone");
        ErrorMapHelper.putPair(2,   cmeMap, "phone-adaptor link reserved",             3, "operation not allowed");
        ErrorMapHelper.putPair(4,   cmeMap, "operation not supported",                  5, "PH-SIM PIN required");
        ErrorMapHelper.putPair(6,   cmeMap, "PH-FSIM PIN required",                     7, "SIM PIN required");
        ErrorMapHelper.putPair(8,   cmeMap, "SIM PIN2 required",                        9, "SIM blocked");
        ErrorMapHelper.putPair(10,  cmeMap, "incorrect password",                      11, "SIM PIN2 required");
        ErrorMapHelper.putPair(12,  cmeMap, "memory full",                            13, "invalid index");
        ErrorMapHelper.putPair(14,  cmeMap, "not found",                               15, "memory failure");
        ErrorMapHelper.putPair(16,  cmeMap, "text string too long",                    17, "invalid characters in text string");
        ErrorMapHelper.putPair(18,  cmeMap, "dial string too long",                    19, "invalid characters in dial string");
        ErrorMapHelper.putPair(20,  cmeMap, "no network service",                      21, "network timeout");
        ErrorMapHelper.putPair(22,  cmeMap, "network not allowed - emergency calls only", 23, "network personalization PIN required");
        ErrorMapHelper.putPair(24,  cmeMap, "network personalization PUK required",    25, "network subset personalization PIN required");
        ErrorMapHelper.putPair(26,  cmeMap, "network subset personalization PUK required", 27, "service provider personalization PIN required");
        ErrorMapHelper.putPair(28,  cmeMap, "service provider personalization PUK required", 29, "corporate personalization PIN required");
        ErrorMapHelper.putPair(30,  cmeMap, "corporate personalization PUK required",   31, "hidden key required");
        ErrorMapHelper.putPair(32,  cmeMap, "EAP authentication failed",               33, "incorrect parameters");
        ErrorMapHelper.putPair(34,  cmeMap, "command implemented but currently disabled", 35, "command aborted by user");
        ErrorMapHelper.putPair(36,  cmeMap, "not attached to network due to anatomy restrictions", 37, "parameterless command implemented but current settings disallow");
        ErrorMapHelper.putPair(38,  cmeMap, "SM transfer failure - Retry value out of range", 39, "SMS reserved value");
        ErrorMapHelper.putPair(40,  cmeMap, "operation temporary not allowed",         41, "service interworking - no further action");
        ErrorMapHelper.putPair(42,  cmeMap, "service interworking - assignment failure", 43, "service interworking - fallback to voice not requested");
        // The pair pattern breaks here: 44 ends the contiguous run and 100 starts the sparse
        // range.
        ErrorMapHelper.putPair(44,  cmeMap, "CSG authentication failure",              100, "unknown");
        // Codes 101, 102, 104, 105, 108 to 110 and 114 to 125 have no entry and format as unknown.
        ErrorMapHelper.putPair(103, cmeMap, "Illegal MS",                               106, "Illegal ME");
        ErrorMapHelper.putPair(107, cmeMap, "GPRS services not allowed",               111, "PLMN not allowed");
        ErrorMapHelper.putPair(112, cmeMap, "Location area not allowed",               113, "Roaming not allowed in this location area");
        ErrorMapHelper.putPair(126, cmeMap, "network initialization failed",           127, "parameterless command implemented but current settings disallow");
        // After wrapping, any put into CME_ERRORS throws UnsupportedOperationException.
        CME_ERRORS = Collections.unmodifiableMap(cmeMap);

        // Message texts repeat across codes; for example, temporary error fills most of 427 to
        // 486. A message therefore cannot be mapped back to a single code.
        HashMap<Integer, String> cmsMap = new HashMap<>();
        ErrorMapHelper.putPair(300, cmsMap, "ME failure",                              301, "SMS service of ME reserved");
        ErrorMapHelper.putPair(302, cmsMap, "operation not allowed",                   303, "operation not supported");
        ErrorMapHelper.putPair(304, cmsMap, "invalid PDU mode parameter",              305, "invalid text mode parameter");
        ErrorMapHelper.putPair(306, cmsMap, "SIM not inserted",                        307, "SIM PIN required");
        ErrorMapHelper.putPair(308, cmsMap, "PH-SIM PIN required",                    309, "SIM failure");
        ErrorMapHelper.putPair(310, cmsMap, "SIM busy",                                 311, "SIM wrong");
        ErrorMapHelper.putPair(312, cmsMap, "SIM PUK required",                        313, "SIM PIN2 required");
        ErrorMapHelper.putPair(314, cmsMap, "SIM PUK2 required",                       315, "SIM memory failure");
        ErrorMapHelper.putPair(316, cmsMap, "invalid SIM index",                      317, "SIM dataset not found");
        ErrorMapHelper.putPair(318, cmsMap, "SIM dataset comparison failed",           319, "SMS reservations exist");
        ErrorMapHelper.putPair(320, cmsMap, "incorrect parameters",                    321, "invalid parameter format");
        ErrorMapHelper.putPair(322, cmsMap, "service type not supported",             323, "missing service type");
        ErrorMapHelper.putPair(324, cmsMap, "more parameters required",                325, "invalid parameter value");
        ErrorMapHelper.putPair(326, cmsMap, "parameter length error",                 327, "invalid memory index");
        ErrorMapHelper.putPair(328, cmsMap, "memory full",                             329, "invalid address");
        ErrorMapHelper.putPair(330, cmsMap, "invalid network selection",             331, "no network service");
        ErrorMapHelper.putPair(332, cmsMap, "network timeout",                         333, "network not allowed - emergency calls only");
        ErrorMapHelper.putPair(334, cmsMap, "network personalization PIN required",   335, "network personalization PUK required");
        ErrorMapHelper.putPair(336, cmsMap, "network subset personalization PIN required", 337, "network subset personalization PUK required");
        ErrorMapHelper.putPair(338, cmsMap, "service provider personalization PIN required", 339, "service provider personalization PUK required");
        ErrorMapHelper.putPair(340, cmsMap, "corporate personalization PIN required", 341, "corporate personalization PUK required");
        ErrorMapHelper.putPair(342, cmsMap, "hidden key required",                    343, "EAP authentication failed");
        ErrorMapHelper.putPair(344, cmsMap, "parameterless command implemented but current settings disallow", 345, "command aborted by user");
        ErrorMapHelper.putPair(346, cmsMap, "not attached to network due to anatomy restrictions", 347, "parameterless command implemented but current settings disallow");
        ErrorMapHelper.putPair(348, cmsMap, "SM transfer failure - retry value out of range", 349, "SMS reserved value");
        ErrorMapHelper.putPair(350, cmsMap, "temporary error",                        351, "MEP failure");
        ErrorMapHelper.putPair(352, cmsMap, "operation temporary not allowed",         353, "SM control busy");
        ErrorMapHelper.putPair(354, cmsMap, "data delivery error",                     355, "delivery failed - duplicate SMS");
        ErrorMapHelper.putPair(356, cmsMap, "delivery failed - invalid SMS",           357, "invalid parameters");
        ErrorMapHelper.putPair(358, cmsMap, "operation not applicable",                359, "parameterless command implemented but current settings disallow");
        ErrorMapHelper.putPair(360, cmsMap, "command aborted by user",                361, "network failure");
        ErrorMapHelper.putPair(362, cmsMap, "network detach",                          363, "congestion");
        ErrorMapHelper.putPair(364, cmsMap, "roaming restriction",                    365, "PSTN/gsm-circuit switch blocked");
        ErrorMapHelper.putPair(366, cmsMap, "PSTN/gsm-circuit switch busy",            367, "PSTN/gsm-circuit switch failed");
        ErrorMapHelper.putPair(368, cmsMap, "unknown subscriber",                      369, "service not provisioned");
        ErrorMapHelper.putPair(370, cmsMap, "service unknown",                        371, "MMS failure");
        ErrorMapHelper.putPair(372, cmsMap, "MMS operation not supported",            373, "MMS unknown recipient");
        ErrorMapHelper.putPair(374, cmsMap, "MMS recipient blacklisted",              375, "MMS delivery failed");
        ErrorMapHelper.putPair(376, cmsMap, "MMS delivery pending",                   377, "MMS delivery suspended");
        ErrorMapHelper.putPair(378, cmsMap, "MMS expiry time elapsed",                379, "MMS send aborted");
        ErrorMapHelper.putPair(380, cmsMap, "MMS server error",                       381, "MMS size exceeded");
        ErrorMapHelper.putPair(382, cmsMap, "MMS invalid header",                     383, "MMS invalid address");
        ErrorMapHelper.putPair(384, cmsMap, "MMS invalid message",                    385, "MMS invalid content");
        ErrorMapHelper.putPair(386, cmsMap, "MMS invalid recipient",                  387, "MMS invalid transmission");
        ErrorMapHelper.putPair(388, cmsMap, "MMS invalid response",                    389, "MMS invalid request");
        ErrorMapHelper.putPair(390, cmsMap, "MMS not initialized",                    391, "MMS busy");
        ErrorMapHelper.putPair(392, cmsMap, "MMS error",                                393, "MMS retry");
        ErrorMapHelper.putPair(394, cmsMap, "MMS invalid settings",                     395, "MMS mmsfile not found");
        ErrorMapHelper.putPair(396, cmsMap, "MMS user aborted",                         397, "MMS unknown error");
        ErrorMapHelper.putPair(398, cmsMap, "parameterless command implemented but current settings disallow", 399, "command aborted by user");
        ErrorMapHelper.putPair(400, cmsMap, "MO SMS flow control",                     401, "no time");
        ErrorMapHelper.putPair(402, cmsMap, "no fleet",                               403, "no SC number");
        ErrorMapHelper.putPair(404, cmsMap, "SC busy",                                405, "no network");
        ErrorMapHelper.putPair(406, cmsMap, "network busy",                           407, "no access");
        ErrorMapHelper.putPair(408, cmsMap, "trunk busy",                              409, "no response");
        ErrorMapHelper.putPair(410, cmsMap, "aborted",                                411, "not optimised");
        ErrorMapHelper.putPair(412, cmsMap, "timeout",                                413, "routing error");
        ErrorMapHelper.putPair(414, cmsMap, "conversion error",                       415, "interworking error - no further action");
        ErrorMapHelper.putPair(416, cmsMap, "interworking error - assignment failure", 417, "interworking error - fallback to voice not requested");
        ErrorMapHelper.putPair(418, cmsMap, "SM transfer failure - retry value out of range", 419, "SM transfer failure - retry error");
        ErrorMapHelper.putPair(420, cmsMap, "SMS routing error",                  421, "variable error");
        ErrorMapHelper.putPair(422, cmsMap, "invalid parameter",                   423, "parameterless command implemented but current settings disallow");
        ErrorMapHelper.putPair(424, cmsMap, "command aborted by user",             425, "error in frames");
        ErrorMapHelper.putPair(426, cmsMap, "failure caused by the remote end",   427, "temporary error");
        ErrorMapHelper.putPair(428, cmsMap, "temporary error",                     429, "temporary error");
        ErrorMapHelper.putPair(430, cmsMap, "temporary error",                     431, "temporary error");
        ErrorMapHelper.putPair(432, cmsMap, "temporary error",                     433, "temporary error");
        ErrorMapHelper.putPair(434, cmsMap, "temporary error",                     435, "temporary error");
        ErrorMapHelper.putPair(436, cmsMap, "temporary error",                     437, "temporary error");
        ErrorMapHelper.putPair(438, cmsMap, "temporary error",                     439, "temporary error");
        ErrorMapHelper.putPair(440, cmsMap, "temporary error",                     441, "temporary error");
        ErrorMapHelper.putPair(442, cmsMap, "temporary error",                     443, "temporary error");
        ErrorMapHelper.putPair(444, cmsMap, "temporary error",                     445, "temporary error");
        ErrorMapHelper.putPair(446, cmsMap, "temporary error",                     447, "temporary error");
        ErrorMapHelper.putPair(448, cmsMap, "temporary error",                     449, "temporary error");
        ErrorMapHelper.putPair(450, cmsMap, "temporary error",                     451, "temporary error");
        ErrorMapHelper.putPair(452, cmsMap, "temporary error",                     453, "temporary error");
        ErrorMapHelper.putPair(454, cmsMap, "temporary error",                     455, "temporary error");
        ErrorMapHelper.putPair(456, cmsMap, "temporary error",                     457, "temporary error");
        ErrorMapHelper.putPair(458, cmsMap, "temporary error",                     459, "temporary error");
        ErrorMapHelper.putPair(460, cmsMap, "temporary error",                     461, "temporary error");
        ErrorMapHelper.putPair(462, cmsMap, "temporary error",                     463, "temporary error");
        ErrorMapHelper.putPair(464, cmsMap, "temporary error",                     465, "temporary error");
        ErrorMapHelper.putPair(466, cmsMap, "temporary error",                     467, "temporary error");
        ErrorMapHelper.putPair(468, cmsMap, "temporary error",                     469, "temporary error");
        ErrorMapHelper.putPair(470, cmsMap, "temporary error",                     471, "temporary error");
        ErrorMapHelper.putPair(472, cmsMap, "temporary error",                     473, "temporary error");
        ErrorMapHelper.putPair(474, cmsMap, "temporary error",                     475, "temporary error");
        ErrorMapHelper.putPair(476, cmsMap, "temporary error",                     477, "temporary error");
        ErrorMapHelper.putPair(478, cmsMap, "temporary error",                     479, "temporary error");
        ErrorMapHelper.putPair(480, cmsMap, "temporary error",                     481, "temporary error");
        ErrorMapHelper.putPair(482, cmsMap, "temporary error",                     483, "temporary error");
        ErrorMapHelper.putPair(484, cmsMap, "temporary error",                     485, "temporary error");
        ErrorMapHelper.putPair(486, cmsMap, "temporary error",                     487, "reset ME");
        ErrorMapHelper.putPair(488, cmsMap, "error in MS",                              489, "reserved");
        ErrorMapHelper.putPair(490, cmsMap, "reserved",                               491, "invalid address");
        ErrorMapHelper.putPair(492, cmsMap, "invalid destination",                    493, "invalid sender");
        ErrorMapHelper.putPair(494, cmsMap, "service type not supported",            495, "missing ICID");
        ErrorMapHelper.putPair(496, cmsMap, "action not taken",                       497, "action not taken");
        ErrorMapHelper.putPair(498, cmsMap, "message waiting list full",              499, "SM failed");

        // Code 500 has no partner code, so it is added directly rather than through putPair.
        cmsMap.put(500, "SM failed");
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
        // allowed, and 50 gives CME Error 50: Unknown error.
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
