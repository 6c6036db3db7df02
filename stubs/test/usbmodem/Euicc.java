// Stand-in for the modem's eUICC and its local profile assistant, reached by AT+LPA (the part of the
// USB modem that EsimLpaHandler drives): a profile list, and the SM-DP+ (ES9+) sessions of a download
// and of the pending notifications, whose HTTP the host carries ("external post"): each request goes
// out as +LPAPOSTDATA: seg,total,<url>,<body> and its answer comes back as LPAPOSTRSP segments.
// ICCIDs are kept as the card stores them (BCD, digits swapped in pairs). The SM-DP+ is reached over
// plain http at the address the activation code names; only the JSON fields are those of ES9+ (no
// signatures are made or checked).
package usbmodem;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class Euicc {
    /** One profile: ICCID as stored (swapped pairs), ISD-P AID, enabled or not, nickname, the SM-DP+ it came from. */
    public static final class Profile {
        public final String iccid, aid, smdp;
        public volatile boolean enabled;
        public volatile String nickname;

        public Profile(String iccid, String aid, boolean enabled, String nickname, String smdp) {
            this.iccid = iccid;
            this.aid = aid;
            this.enabled = enabled;
            this.nickname = nickname;
            this.smdp = smdp;
        }
    }

    static final int SEGMENT = 256; // characters of data a +LPAPOSTDATA segment carries
    public final List<Profile> profiles = new CopyOnWriteArrayList<>();
    private final UsbModem modem;
    private final Deque<String[]> notifications = new ArrayDeque<>(); // {smdp, pendingNotification}
    private final SecureRandom random = new SecureRandom();
    private boolean externalPost, busy;
    private int seqNumber, nextAid = 0x10;
    private BiConsumer<Integer, String> awaiting; // takes the answer to the request under way
    private final StringBuilder rsp = new StringBuilder();
    private int rspStatus;

    /** Puts an eUICC with two profiles (the first enabled) into the modem, answering its AT+LPA. */
    public static Euicc in(UsbModem modem) {
        Euicc e = new Euicc(modem);
        e.profiles.add(new Profile(swap("89860012345678901230"), aid(0x0E), true, "Home", null));
        e.profiles.add(new Profile(swap("89852098765432101235"), aid(0x0F), false, "Travel", null));
        modem.handlers.put("+LPA", (m, n, a) -> e.lpa(UsbModem.params(a)));
        return e;
    }

    private Euicc(UsbModem modem) {
        this.modem = modem;
    }

    /** Swaps each pair of digits: the printed ICCID to the card's form and back. */
    public static String swap(String digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < digits.length(); i += 2) sb.append(digits.charAt(i + 1)).append(digits.charAt(i));
        if (digits.length() % 2 == 1) sb.append('F').append(digits.charAt(digits.length() - 1));
        return sb.toString();
    }

    static String aid(int n) {
        return String.format("A0000005591010FFFFFFFF890000%02X00", n);
    }

    private void lpa(List<String> p) {
        String op = p.get(0).toLowerCase();
        if (op.equals("getprofilesinfo")) {
            List<String> lines = new ArrayList<>();
            lines.add("PROFILE INFO:");
            for (Profile f : profiles) {
                lines.add("\"" + f.iccid + "\",\"" + f.aid + "\"," + (f.enabled ? 1 : 0) + ",\"" + f.nickname + "\"");
            }
            lines.add("OK");
            modem.answer(lines.toArray(new String[0]));
        } else if (op.equals("externalpost") && p.size() == 2) {
            externalPost = p.get(1).equals("1");
            modem.answer("OK");
        } else if (op.equals("download") && p.size() >= 3) {
            if (!externalPost || busy) {
                modem.cme(3);
                return;
            }
            modem.answer("OK");
            download(p.get(1), p.get(2));
        } else if (op.equals("lpapostrsp") && p.size() >= 4) {
            postResponse(p);
        } else if (op.equals("notification")) {
            if (!externalPost || busy) {
                modem.cme(3);
                return;
            }
            modem.answer("OK");
            busy = true;
            sendNotifications();
        } else if (op.matches("enableprofile|disableprofile|deleteprofile|setnickname") && p.size() == 3) {
            boolean enable = op.equals("enableprofile"), delete = op.equals("deleteprofile");
            Profile f = find(p.get(1), op.equals("setnickname") ? null : p.get(2));
            if (f == null) {
                modem.cme(50);
            } else if (op.equals("setnickname")) {
                f.nickname = p.get(2);
                modem.answer("OK");
            } else if (delete ? f.enabled : enable == f.enabled) {
                modem.cme(3); // not in the state the operation needs (an enabled profile isn't deleted)
            } else {
                if (delete) profiles.remove(f);
                if (enable) for (Profile o : profiles) o.enabled = false; // enabling one disables the other
                f.enabled = enable;
                notify(f, delete ? "delete" : enable ? "enable" : "disable");
                modem.answer("OK");
            }
        } else {
            modem.cme(50);
        }
    }

    private Profile find(String iccid, String aid) {
        for (Profile f : profiles) {
            if (f.iccid.equalsIgnoreCase(iccid) && (aid == null || f.aid.equalsIgnoreCase(aid))) return f;
        }
        return null;
    }

    /** The ES9+ download: initiateAuthentication, authenticateClient, getBoundProfilePackage, then install. */
    private void download(String smdp, String matchingId) {
        busy = true;
        String challenge = b64(random(16));
        post(smdp, "initiateAuthentication", json("smdpAddress", smdp, "euiccChallenge", challenge,
                "euiccInfo1", b64("svn=2.2.0".getBytes(StandardCharsets.UTF_8))), (s1, r1) -> {
            JSONObject signed1 = decoded(r1, "serverSigned1");
            if (signed1 == null || !challenge.equals(signed1.optString("euiccChallenge"))) {
                downloadDone(0);
                return;
            }
            String tx = signed1.optString("transactionId");
            String signed = b64(json("transactionId", tx, "serverChallenge", signed1.optString("serverChallenge"),
                    "matchingId", matchingId).getBytes(StandardCharsets.UTF_8));
            post(smdp, "authenticateClient", json("transactionId", tx, "authenticateServerResponse", signed), (s2, r2) -> {
                if (decoded(r2, "profileMetadata") == null) {
                    downloadDone(0);
                    return;
                }
                post(smdp, "getBoundProfilePackage", json("transactionId", tx, "prepareDownloadResponse",
                        b64(json("transactionId", tx, "euiccOtpk", b64(random(32))).getBytes(StandardCharsets.UTF_8))),
                        (s3, r3) -> {
                            JSONObject bpp = decoded(r3, "boundProfilePackage");
                            if (bpp == null) {
                                downloadDone(0);
                                return;
                            }
                            Profile f = new Profile(swap(bpp.optString("iccid")), aid(nextAid++), false,
                                    bpp.optString("profileName"), smdp);
                            profiles.add(f);
                            notify(f, "install");
                            downloadDone(1);
                        });
            });
        });
    }

    private void downloadDone(int result) {
        busy = false;
        awaiting = null;
        modem.sendUnsolicited("+LPADOWNLOAD: " + result);
    }

    private void notify(Profile f, String event) {
        if (f.smdp == null) return; // no notification address
        notifications.add(new String[]{f.smdp, b64(json("seqNumber", String.valueOf(++seqNumber), "event", event,
                "iccid", swap(f.iccid).replace("F", ""), "notificationAddress", f.smdp).getBytes(StandardCharsets.UTF_8))});
    }

    /** Sends the pending notifications in turn; one the SM-DP+ doesn't take stays pending and ends the run with 0. */
    private void sendNotifications() {
        String[] n = notifications.peek();
        if (n == null) {
            busy = false;
            modem.sendUnsolicited("+LPANOTIFICATION: 1");
            return;
        }
        post(n[0], "handleNotification", json("pendingNotification", n[1]), (status, body) -> {
            if (status / 100 == 2) {
                notifications.poll();
                sendNotifications();
            } else {
                busy = false;
                awaiting = null;
                modem.sendUnsolicited("+LPANOTIFICATION: 0");
            }
        });
    }

    /** One HTTP request for the host to carry, in segments of at most SEGMENT characters. */
    private void post(String smdp, String function, String body, BiConsumer<Integer, String> then) {
        awaiting = then;
        rsp.setLength(0);
        String data = "http://" + smdp + "/gsma/rsp2/es9plus/" + function + "," + body;
        int total = (data.length() + SEGMENT - 1) / SEGMENT;
        for (int i = 0; i < total; i++) {
            modem.sendUnsolicited("+LPAPOSTDATA: " + (i + 1) + "," + total + ","
                    + data.substring(i * SEGMENT, Math.min(data.length(), (i + 1) * SEGMENT)));
        }
    }

    /** LPAPOSTRSP,seg,total,status,"chunk" first, then LPAPOSTRSP,seg,total,"chunk"; quotes come as \22. */
    private void postResponse(List<String> p) {
        if (awaiting == null) {
            modem.cme(3);
            return;
        }
        int seg = Integer.parseInt(p.get(1)), total = Integer.parseInt(p.get(2));
        if (seg == 1) {
            rsp.setLength(0);
            rspStatus = Integer.parseInt(p.get(3));
        }
        rsp.append(p.get(seg == 1 ? 4 : 3));
        modem.answer("OK");
        if (seg == total) {
            BiConsumer<Integer, String> then = awaiting;
            awaiting = null;
            then.accept(rspStatus, rsp.toString().replace("\\22", "\""));
        }
    }

    /** The base64 field of a successful ES9+ answer, as JSON; null when the SM-DP+ refused. */
    private static JSONObject decoded(String body, String field) {
        try {
            JSONObject o = new JSONObject(body);
            String status = o.getJSONObject("header").getJSONObject("functionExecutionStatus").getString("status");
            if (!status.equals("Executed-Success")) return null;
            return new JSONObject(new String(Base64.getDecoder().decode(o.getString(field)), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String json(String... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
