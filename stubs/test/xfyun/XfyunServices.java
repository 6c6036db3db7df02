// Replacement for the iFlytek open-platform services that the tts plug-ins call: WebSocket synthesis
// (cbm01.cn-huabei-1.xf-yun.com, see Synthesis), WebSocket dictation (iat.cn-huabei-1.xf-yun.com, see
// Recognition) and HTTPS translation (ntrans.xfyun.cn, see Translation), on this machine. One MockWebServer
// takes the plug-ins' HTTPS for these three hosts as their proxy: it answers the CONNECT, speaks TLS with a
// certificate made here for the three names, and checks each request's signature as XfyunSigner makes it
// before handing the request on; a bad one gets 401, as from the service.
// start() is the setting that points the plug-ins here, with the addresses in their code unchanged: the JVM's
// default ProxySelector sends these three hosts to the server (every other host as before), and the trust
// store (javax.net.ssl.trustStore) holds the JDK's certificates and this one. Clients built after start() use it.
package xfyun;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class XfyunServices extends Dispatcher {
    /** The one account that the services know. */
    public static final String APP_ID = "local-app", API_KEY = "local-key", API_SECRET = "local-secret";

    static final String TTS_HOST = "cbm01.cn-huabei-1.xf-yun.com", IAT_HOST = "iat.cn-huabei-1.xf-yun.com",
            OTS_HOST = "ntrans.xfyun.cn";
    private static final Set<String> HOSTS = Set.of(TTS_HOST, IAT_HOST, OTS_HOST);
    /** How far the signed date may be from the service's clock. */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private static MockWebServer server;

    /** Starts the services (once) and points the three hosts at them. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        HeldCertificate authority = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate certificate = new HeldCertificate.Builder().signedBy(authority)
                .addSubjectAlternativeName(TTS_HOST).addSubjectAlternativeName(IAT_HOST)
                .addSubjectAlternativeName(OTS_HOST).build();
        server = new MockWebServer();
        server.setDispatcher(new XfyunServices());
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.start(InetAddress.getLoopbackAddress(), 0);
        trust(authority);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()));
        ProxySelector others = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return HOSTS.contains(uri.getHost()) ? List.of(proxy) : others.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                if (!HOSTS.contains(uri.getHost())) others.connectFailed(uri, address, e);
            }
        });
    }

    private static void trust(HeldCertificate authority) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        Path jdk = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.exists(jdk)) {
            KeyStore certificates = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(jdk)) {
                certificates.load(in, null);
            }
            for (String alias : Collections.list(certificates.aliases())) {
                store.setCertificateEntry(alias, certificates.getCertificate(alias));
            }
        }
        store.setCertificateEntry("xfyun-services", authority.certificate());
        File file = File.createTempFile("xfyun-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Every request goes on with a CONNECT first, then TLS. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) return new MockResponse();
        String host = host(request);
        String path = request.getRequestUrl().encodedPath();
        String refused = refusal(request, path);
        if (refused != null) {
            return new MockResponse().setResponseCode(401).setBody(new JSONObject(Map.of("message", refused)).toString());
        }
        if (host.equals(TTS_HOST) && path.equals("/v1/private/mcd9m97e6")) {
            return new MockResponse().withWebSocketUpgrade(new Synthesis());
        }
        if (host.equals(IAT_HOST) && path.equals("/v1")) {
            return new MockResponse().withWebSocketUpgrade(new Recognition());
        }
        if (host.equals(OTS_HOST) && path.equals("/v2/ots") && request.getMethod().equals("POST")) {
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(Translation.answer(request.getBody().readByteArray()));
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * Why the request's signature fails, or null when it holds. The signature comes in an Authorization
     * header (with a Digest of the body), or Base64-encoded in the authorization query parameter beside
     * host and date; it signs the lines its "headers" field names, in that order.
     */
    private static String refusal(RecordedRequest request, String path) {
        HttpUrl url = request.getRequestUrl();
        String authorization = request.getHeader("Authorization");
        if (authorization == null) {
            String query = url.queryParameter("authorization");
            if (query == null) return "missing authorization";
            authorization = new String(Base64.getDecoder().decode(query), StandardCharsets.UTF_8);
        }
        Map<String, String> fields = new HashMap<>();
        for (Matcher m = FIELD.matcher(authorization); m.find(); ) fields.put(m.group(1), m.group(2));
        if (!API_KEY.equals(fields.get("api_key"))) return "invalid api_key";
        if (!"hmac-sha256".equals(fields.get("algorithm")) || fields.get("headers") == null) return "invalid authorization";
        StringBuilder signed = new StringBuilder();
        for (String name : fields.get("headers").split(" ")) {
            if (signed.length() > 0) signed.append('\n');
            if (name.equals("request-line")) {
                signed.append(request.getMethod()).append(' ').append(path).append(" HTTP/1.1");
            } else {
                String value = name.equals("host") ? host(request) : request.getHeader(name);
                if (value == null) value = url.queryParameter(name);
                signed.append(name).append(": ").append(value);
            }
        }
        if (!sign(signed.toString()).equals(fields.get("signature"))) return "HMAC signature does not match";
        String date = request.getHeader("Date") != null ? request.getHeader("Date") : url.queryParameter("date");
        try {
            Instant at = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            if (Duration.between(at, Instant.now()).abs().compareTo(CLOCK_SKEW) > 0) return "date out of range";
        } catch (RuntimeException e) {
            return "invalid date";
        }
        String digest = request.getHeader("Digest");
        if (fields.get("headers").contains("digest") && !("SHA-256=" + base64(sha256(request.getBody().snapshot().toByteArray()))).equals(digest)) {
            return "digest does not match the body";
        }
        return null;
    }

    /** The host the request was sent to, from its Host header (or HTTP/2's :authority). */
    private static String host(RecordedRequest request) {
        String host = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
        return String.valueOf(host).replaceFirst(":\\d+$", "");
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(API_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return base64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
