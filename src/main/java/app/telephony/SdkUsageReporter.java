/*
 * Schedules one delayed usage report on the main thread and sends it as an asynchronous JSON POST
 * through one lazily created OkHttp client. scheduleAfterInit and unregisterCallback share handler
 * and pendingReport under the class lock, and the queued runnable checks under that lock that it
 * is still the pending report before sending. The enabled check runs both when scheduling and when
 * the report fires, so turning reporting off in the five seconds between drops it.
 */
package app.telephony;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.cmcc.travelerdialer.BuildConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the SDK's use to the usage-report server, once after each CallApi init.
 *
 * <p>POST {base}/api/v1/sdk/usage with {"sdk_version":"1.0.7_13","package_name":"...",
 * "phone_id":"<android id>","phone_model":"...","os_version":"...","event":"init","time":<ms>};
 * the server answers {"statusCode":200,"errCode":0,"errMsg":""}. The base is
 * BuildConfig.SDK_USAGE_REPORT_BASE_URL unless the system property
 * travelerdialer.sdk_usage_report_base_url replaces it. The outcome is only logged.
 */
public final class SdkUsageReporter {
    private static final String TAG = "SdkUsageReporter";
    private static final String BASE_URL_PROPERTY = "travelerdialer.sdk_usage_report_base_url";
    private static final String REPORT_PATH = "/api/v1/sdk/usage";
    /** The report waits this long after init, so it doesn't compete with the service start. */
    private static final long REPORT_DELAY_MS = 5000L;

    /** Set by CallApi.setSdkUsageReportEnabled; null leaves BuildConfig.SDK_USAGE_REPORT_ENABLED in force. */
    public static volatile Boolean enabledOverride;

    private static Handler handler;
    private static Runnable pendingReport;
    private static OkHttpClient httpClient;

    private SdkUsageReporter() {
    }

    public static boolean isEnabled() {
        // The volatile field is read once, so the null check and the unboxing see the same value.
        Boolean override = enabledOverride;
        return override != null ? override : BuildConfig.SDK_USAGE_REPORT_ENABLED;
    }

    /** 初始化后延时上报一次；已排队的上报被新的替换 */
    public static synchronized void scheduleAfterInit(Context context) {
        // A report already queued is left in place here, but its own isEnabled check stops the
        // send.
        if (context == null || !isEnabled()) {
            return;
        }
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        final Context appContext = app != null ? app : context;
        // At most one report is pending: two inits two seconds apart send a single report five
        // seconds after the second.
        unregisterCallback();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        Runnable report = new Runnable() {
            @Override
            public void run() {
                // Same lock as scheduleAfterInit and unregisterCallback, so a cancel or
                // replacement that takes the lock before this check stops a run that has already
                // been dequeued.
                synchronized (SdkUsageReporter.class) {
                    if (pendingReport != this) {
                        return;
                    }
                    // Cleared before sending, so a later unregisterCallback finds nothing to
                    // remove.
                    pendingReport = null;
                }
                if (isEnabled()) {
                    sendReport(appContext);
                }
            }
        };
        pendingReport = report;
        handler.postDelayed(report, REPORT_DELAY_MS);
    }

    /** 取消已排队的上报 */
    public static synchronized void unregisterCallback() {
        if (pendingReport != null) {
            // handler is never null here, since scheduleAfterInit creates it before it sets
            // pendingReport.
            handler.removeCallbacks(pendingReport);
            pendingReport = null;
        }
    }

    private static void sendReport(Context context) {
        // The property is read at send time, so setting it after scheduling still affects the
        // queued report.
        String url = System.getProperty(BASE_URL_PROPERTY, BuildConfig.SDK_USAGE_REPORT_BASE_URL) + REPORT_PATH;
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("sdk_version", BuildConfig.LIB_VERSION_NAME);
            requestJson.put("package_name", context.getPackageName());
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Null values become empty strings, so every field is present in the request.
            requestJson.put("phone_id", androidId != null ? androidId : "");
            requestJson.put("phone_model", Build.MODEL != null ? Build.MODEL : "");
            requestJson.put("os_version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
            requestJson.put("event", "init");
            requestJson.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            // With no request built, nothing is sent and nothing retries.
            Log.e(TAG, "build usage report failed", e);
            return;
        }
        Log.d(TAG, "HTTP POST async >>> uri=" + url + ", requestJson=" + requestJson);
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson.toString()))
                .addHeader("Accept", "application/json")
                .build();
        // Both callbacks run on OkHttp's threads, not the main thread.
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "usage report failed: uri=" + url, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr;
                // Closing the body in try-with-resources releases the connection even when
                // string() throws.
                try (ResponseBody body = response.body()) {
                    responseStr = body != null ? body.string() : "";
                }
                boolean accepted = false;
                try {
                    JSONObject responseJson = new JSONObject(responseStr);
                    // Missing fields default to -1 and count as rejected; the HTTP code is only
                    // logged, so HTTP 500 with statusCode 200 and errCode 0 still logs accepted.
                    accepted = responseJson.optInt("statusCode", -1) == 200
                            && responseJson.optInt("errCode", -1) == 0;
                } catch (JSONException e) {
                    Log.e(TAG, "usage report answer parse failed", e);
                }
                Log.d(TAG, "usage report " + (accepted ? "accepted" : "rejected") + ": httpCode="
                        + response.code() + ", responseJson=" + responseStr);
            }
        });
    }

    /**
     * Synchronized so concurrent first sends create one client that every report shares.
     */
    private static synchronized OkHttpClient client() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }
}
