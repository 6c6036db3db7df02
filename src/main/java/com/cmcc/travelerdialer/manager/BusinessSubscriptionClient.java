package com.cmcc.travelerdialer.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cmcc.travelerdialer.BuildConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
 * Asks the business platform whether the local number subscribes to the "Interpret" business and
 * writes the answer into LocalBusinessStatusManager.
 *
 * <p>POST {base}/api/v1/business/subscription/query with
 * {"phone_number":"+86...","business_id":"Interpret","app_id":"..."}; the platform answers
 * {"statusCode":200,"errCode":0,"errMsg":"","data":{"business_id":"Interpret","subscribed":true}}.
 * The base is BuildConfig.BUSINESS_PLATFORM_BASE_URL unless the system property
 * travelerdialer.business_platform_base_url replaces it.
 *
 * <p>Each number is asked once per device session (resetSession ends it). A failed query leaves no
 * answer, so a later call asks again.
 */
public final class BusinessSubscriptionClient {
    private static final String TAG = "BusinessSubscriptionClient";
    private static final String BASE_URL_PROPERTY = "travelerdialer.business_platform_base_url";
    private static final String QUERY_PATH = "/api/v1/business/subscription/query";
    private static final int HTTP_TIMEOUT_SECONDS = 30;

    private static volatile BusinessSubscriptionClient instance;

    private final Context appContext;
    private final OkHttpClient httpClient;
    /** Numbers asked, or being asked, in this session. */
    private final Set<String> queriedNumbers = new HashSet<>();
    /** The platform's Interpret answer per number in this session. */
    private final Map<String, Boolean> interpretAnswers = new HashMap<>();
    /** Raised by resetSession, so an answer to a query of an ended session is dropped. */
    private int sessionGeneration;
    private boolean expectRefreshAfterSubscribePage;

    public static BusinessSubscriptionClient getInstance(Context context) {
        if (instance == null) {
            synchronized (BusinessSubscriptionClient.class) {
                if (instance == null) {
                    instance = new BusinessSubscriptionClient(context);
                }
            }
        }
        return instance;
    }

    private BusinessSubscriptionClient(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    /** 设备会话结束：忘掉本轮已查询的号码与结果 */
    public synchronized void resetSession() {
        queriedNumbers.clear();
        interpretAnswers.clear();
        sessionGeneration++;
    }

    /** 本轮会话内每个号码只查询一次 */
    public void querySubscriptionOnce(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        int generation;
        synchronized (this) {
            if (!queriedNumbers.add(phoneNumber)) {
                return;
            }
            generation = sessionGeneration;
        }
        sendQuery(phoneNumber, generation);
    }

    /**
     * With an answer for this number in the session, the status manager is set to it at once (on
     * the caller's thread) when it says otherwise; without one, the platform is asked.
     */
    public void ensureInterpretStatusForUi(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        Boolean answer;
        synchronized (this) {
            answer = interpretAnswers.get(phoneNumber);
        }
        if (answer == null) {
            querySubscriptionOnce(phoneNumber);
            return;
        }
        if (LocalBusinessStatusManager.getInstance(appContext).isInterpretSubscribed() != answer) {
            applyInterpretStatus(answer);
        }
    }

    /** 用户去订阅页之前调用，回来时 refreshAfterSubscribePageIfNeeded 重新查询 */
    public synchronized void markExpectRefreshAfterSubscribePage() {
        expectRefreshAfterSubscribePage = true;
    }

    /**
     * Asks again, even if this number was asked in the session, when the subscribe page was
     * opened. With no number the mark stays for the next call.
     */
    public void refreshAfterSubscribePageIfNeeded(String phoneNumber) {
        int generation;
        synchronized (this) {
            if (!expectRefreshAfterSubscribePage || TextUtils.isEmpty(phoneNumber)) {
                return;
            }
            expectRefreshAfterSubscribePage = false;
            queriedNumbers.add(phoneNumber);
            generation = sessionGeneration;
        }
        sendQuery(phoneNumber, generation);
    }

    private void sendQuery(String phoneNumber, int generation) {
        String url = System.getProperty(BASE_URL_PROPERTY, BuildConfig.BUSINESS_PLATFORM_BASE_URL) + QUERY_PATH;
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("phone_number", phoneNumber);
            requestJson.put("business_id", LocalBusinessKeys.INTERPRET);
            requestJson.put("app_id", LocalBusinessKeys.APP_ID_INTERPRET);
        } catch (JSONException e) {
            Log.e(TAG, "build request failed", e);
            forgetQuery(phoneNumber, generation);
            return;
        }
        Log.d(TAG, "HTTP POST async >>> uri=" + url + ", requestJson=" + requestJson);
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson.toString()))
                .addHeader("Accept", "application/json")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "subscription query failed: uri=" + url, e);
                forgetQuery(phoneNumber, generation);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr;
                try (ResponseBody body = response.body()) {
                    responseStr = body != null ? body.string() : "";
                }
                Log.d(TAG, "HTTP POST async <<< uri=" + url + ", httpCode=" + response.code()
                        + ", responseJson=" + responseStr);
                Boolean subscribed = parseInterpretAnswer(responseStr);
                if (subscribed == null) {
                    forgetQuery(phoneNumber, generation);
                    return;
                }
                onAnswer(phoneNumber, generation, subscribed);
            }
        });
    }

    /**
     * Null when the platform refused the query (statusCode other than 200 or errCode other than 0),
     * or when the answer has no data.subscribed.
     */
    private Boolean parseInterpretAnswer(String responseStr) {
        if (TextUtils.isEmpty(responseStr)) {
            return null;
        }
        try {
            JSONObject responseJson = new JSONObject(responseStr);
            if (responseJson.optInt("statusCode", -1) != 200 || responseJson.optInt("errCode", -1) != 0) {
                Log.e(TAG, "subscription query rejected: " + responseJson.optString("errMsg", ""));
                return null;
            }
            JSONObject data = responseJson.optJSONObject("data");
            if (data == null || !data.has("subscribed")) {
                Log.e(TAG, "subscription answer without data.subscribed");
                return null;
            }
            return data.getBoolean("subscribed");
        } catch (JSONException e) {
            Log.e(TAG, "subscription answer parse failed", e);
            return null;
        }
    }

    private void onAnswer(String phoneNumber, int generation, boolean subscribed) {
        synchronized (this) {
            if (generation != sessionGeneration) {
                Log.d(TAG, "drop answer of an ended session for " + phoneNumber);
                return;
            }
            interpretAnswers.put(phoneNumber, subscribed);
        }
        Log.d(TAG, "Interpret subscribed=" + subscribed + " for " + phoneNumber);
        applyInterpretStatus(subscribed);
    }

    private synchronized void forgetQuery(String phoneNumber, int generation) {
        if (generation == sessionGeneration) {
            queriedNumbers.remove(phoneNumber);
        }
    }

    private void applyInterpretStatus(boolean subscribed) {
        Map<String, Boolean> status = new HashMap<>();
        status.put(LocalBusinessKeys.INTERPRET, subscribed);
        LocalBusinessStatusManager.getInstance(appContext).putAll(status);
    }
}
