// Replacement for an SM-DP+, the profile server an eSIM activation code names, which the app reaches
// through the modem's +LPAPOSTDATA (ES9+ JSON over HTTP, carried by EsimLpaHandler): on this machine,
// plain http, at address() ("127.0.0.1:port"), the address its activation codes name. It holds the
// profiles of the matching ids given to offer(): initiateAuthentication opens a transaction,
// authenticateClient looks up the matching id (an unknown one gets the ES9+ error 8.2.6 / 3.8),
// getBoundProfilePackage hands over the profile (once per matching id; its elements as the encrypted
// bytes they would be), handleNotification takes the
// eUICC's notifications (204). No signatures are made or checked.
package smdp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class SmdpPlus extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    /** The notifications received, decoded. */
    public final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> offers = new ConcurrentHashMap<>(); // matching id -> {iccid, name}
    private final Map<String, String[]> transactions = new ConcurrentHashMap<>(); // id -> {challenge, matching id}
    private final SecureRandom random = new SecureRandom();

    public static SmdpPlus start() throws IOException {
        SmdpPlus s = new SmdpPlus();
        s.server.setDispatcher(s);
        s.server.start(InetAddress.getByName("127.0.0.1"), 0);
        return s;
    }

    public String address() {
        return "127.0.0.1:" + server.getPort();
    }

    /** The activation code of a matching id, as its QR code reads. */
    public String activationCode(String matchingId) {
        return "LPA:1$" + address() + "$" + matchingId;
    }

    /** Makes a profile ready for download under a matching id; iccid as printed (19 or 20 digits). */
    public void offer(String matchingId, String iccid, String profileName) {
        offers.put(matchingId, new String[]{iccid, profileName});
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String protocol = request.getHeader("X-Admin-Protocol");
        if (!"POST".equals(request.getMethod()) || protocol == null || !protocol.startsWith("gsma/rsp/v2")) {
            return new MockResponse().setResponseCode(400);
        }
        String path = request.getPath();
        try {
            JSONObject in = new JSONObject(request.getBody().readUtf8());
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "initiateAuthentication": {
                    if (!address().equals(in.optString("smdpAddress"))) return failed("8.8.1", "3.8", "Invalid SM-DP+ Address");
                    String tx = hex(16), challenge = b64(bytes(16));
                    transactions.put(tx, new String[]{challenge, null});
                    return executed(tx, "serverSigned1", json("transactionId", tx, "euiccChallenge",
                            in.getString("euiccChallenge"), "serverAddress", address(), "serverChallenge", challenge));
                }
                case "authenticateClient": {
                    String tx = in.getString("transactionId");
                    String[] t = transactions.get(tx);
                    if (t == null) return failed("8.10.1", "3.9", "Unknown transaction");
                    JSONObject signed = decode(in.getString("authenticateServerResponse"));
                    if (!t[0].equals(signed.optString("serverChallenge"))) return failed("8.1", "6.1", "Verification failed");
                    String[] profile = offers.get(signed.optString("matchingId"));
                    if (profile == null) {
                        transactions.remove(tx);
                        return failed("8.2.6", "3.8", "Refused: unknown matching ID");
                    }
                    t[1] = signed.optString("matchingId");
                    return executed(tx, "profileMetadata", json("iccid", profile[0], "profileName", profile[1]));
                }
                case "getBoundProfilePackage": {
                    String tx = in.getString("transactionId");
                    String[] t = transactions.remove(tx);
                    String[] profile = t == null || t[1] == null ? null : offers.remove(t[1]);
                    if (profile == null) return failed("8.10.1", "3.9", "Unknown transaction");
                    // The profile elements come encrypted for the eUICC's session keys: random to anyone else.
                    return executed(tx, "boundProfilePackage", json("iccid", profile[0], "profileName", profile[1],
                            "profileElements", b64(bytes(1500))));
                }
                case "handleNotification":
                    notifications.add(decode(in.getString("pendingNotification")));
                    return new MockResponse().setResponseCode(204);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException | IllegalArgumentException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private static MockResponse executed(String tx, String field, String content) throws JSONException {
        JSONObject o = header("Executed-Success", null).put("transactionId", tx)
                .put(field, Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString());
    }

    private static MockResponse failed(String subject, String reason, String message) throws JSONException {
        JSONObject data = new JSONObject().put("subjectCode", subject).put("reasonCode", reason).put("message", message);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(header("Failed", data).toString());
    }

    private static JSONObject header(String status, JSONObject statusCodeData) throws JSONException {
        JSONObject s = new JSONObject().put("status", status);
        if (statusCodeData != null) s.put("statusCodeData", statusCodeData);
        return new JSONObject().put("header", new JSONObject().put("functionExecutionStatus", s));
    }

    private static JSONObject decode(String b64) throws JSONException {
        return new JSONObject(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
    }

    private static String json(String... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o.toString();
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes(n)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
