// Replacement for the business platform that BusinessSubscriptionClient asks whether a number
// subscribes to a business (POST {base}/api/v1/business/subscription/query with
// {"phone_number":...,"business_id":...,"app_id":...}), on this machine: it keeps the subscriptions
// per business and number (subscribe), and answers
// {"statusCode":200,"errCode":0,"errMsg":"","data":{"business_id":...,"subscribed":...}}; a request
// without a number or business gets its error answer. start() points the app here through the system
// property travelerdialer.business_platform_base_url.
package platform;

import static platform.PlatformServer.answer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class BusinessPlatform extends Dispatcher {
    /** Business id to the numbers that subscribe to it. */
    private static final Map<String, Set<String>> subscribers = new ConcurrentHashMap<>();
    /** The queries taken, in order. */
    public static final List<JSONObject> queries = new CopyOnWriteArrayList<>();
    private static MockWebServer server;

    /** Starts the server (once) and points the app's business platform at it. */
    public static synchronized void start() throws IOException {
        server = PlatformServer.serve(server, new BusinessPlatform(), "travelerdialer.business_platform_base_url");
    }

    /** The number subscribes to the business (or no longer does). */
    public static void subscribe(String phoneNumber, String businessId, boolean subscribed) {
        Set<String> numbers = subscribers.computeIfAbsent(businessId, k -> ConcurrentHashMap.newKeySet());
        if (subscribed) numbers.add(phoneNumber);
        else numbers.remove(phoneNumber);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!"POST".equals(request.getMethod()) || !"/api/v1/business/subscription/query".equals(request.getPath())) {
            return answer(404, 404, "no such api", null);
        }
        try {
            JSONObject query = new JSONObject(request.getBody().readUtf8());
            queries.add(query);
            String number = query.optString("phone_number"), business = query.optString("business_id");
            if (number.isEmpty()) return answer(400, 1001, "phone_number missing", null);
            if (business.isEmpty()) return answer(400, 1001, "business_id missing", null);
            Set<String> numbers = subscribers.get(business);
            return answer(200, 0, "", new JSONObject().put("business_id", business)
                    .put("subscribed", numbers != null && numbers.contains(number)));
        } catch (JSONException e) {
            return answer(400, 1000, "body is not JSON", null);
        }
    }
}
