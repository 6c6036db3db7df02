// The part that the replacements of the platform's servers (UsageReport, LicenceServer, BusinessPlatform)
// share: a MockWebServer on this machine whose address goes into the app's setting (a system property),
// and the platform's answer form {"statusCode","errCode","errMsg"[,"data"]}.
package platform;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

final class PlatformServer {
    private PlatformServer() {}

    /** Starts a server for the dispatcher (once: pass the one already started) and sets the property to it. */
    static MockWebServer serve(MockWebServer server, Dispatcher dispatcher, String property) throws IOException {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(dispatcher);
            server.start(InetAddress.getLoopbackAddress(), 0);
        }
        String base = server.url("/").toString();
        System.setProperty(property, base.substring(0, base.length() - 1));
        return server;
    }

    static MockResponse answer(int status, int errCode, String errMsg, JSONObject data) {
        JSONObject body = new JSONObject();
        try {
            body.put("statusCode", status).put("errCode", errCode).put("errMsg", errMsg);
            if (data != null) body.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
