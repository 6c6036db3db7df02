// Replacement for the usage-report server that SdkUsageReporter posts to after each CallApi init
// (POST {base}/api/v1/sdk/usage), on this machine: it takes a report that names the SDK version, the
// package, the event and its time, keeps it, and answers {"statusCode":200,"errCode":0,"errMsg":""};
// anything else gets its error answer. start() points the app here through the system property
// travelerdialer.sdk_usage_report_base_url.
package platform;

import static platform.PlatformServer.answer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class UsageReport extends Dispatcher {
    /** The reports taken, in order. */
    public static final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private static MockWebServer server;

    /** Starts the server (once) and points the app's usage report at it. */
    public static synchronized void start() throws IOException {
        server = PlatformServer.serve(server, new UsageReport(), "travelerdialer.sdk_usage_report_base_url");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!"POST".equals(request.getMethod()) || !"/api/v1/sdk/usage".equals(request.getPath())) {
            return answer(404, 404, "no such api", null);
        }
        try {
            JSONObject report = new JSONObject(request.getBody().readUtf8());
            for (String field : new String[]{"sdk_version", "package_name", "event"}) {
                if (report.optString(field).isEmpty()) return answer(400, 1001, field + " missing", null);
            }
            if (report.optLong("time") <= 0) return answer(400, 1001, "time missing", null);
            reports.add(report);
            return answer(200, 0, "", null);
        } catch (JSONException e) {
            return answer(400, 1000, "body is not JSON", null);
        }
    }
}
