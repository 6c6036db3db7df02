/*
 * Tracks a single USB modem for the dialer and keeps the state that depends on it. It finds the
 * device, records its identity and moves it through a four-state lifecycle, notifying listeners on
 * each real change. Once the AT channel is ready it runs a capability authentication that
 * alternates between an HTTP server and the modem's AT channel. It also queries the local phone
 * number over AT once per session and keeps USB attach time in private SharedPreferences.
 * Lifecycle calls are expected in order: attach or permission grant move to CONNECTING, then
 * onAtChannelReady moves to READY and starts a fresh authentication when the product needs one.
 */
package com.cmcc.travelerdialer.manager;

import app.telephony.PhoneNumbers;
import app.telephony.TelephonyStateStore;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.modem.AtCallback;
import app.modem.AtModemController;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cmcc.travelerdialer.ui.UsbPermissionActivity;
import com.cmcc.travelerdialer.usbtransmit.UsbId;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UsbDeviceController {
    private static final String TAG = "UsbDeviceController:CMCC_DEVICE";

    private static final String PREF_NAME_DEVICE_CONTROLLER = "device_controller_prefs";
    private static final String PREF_LOCAL_PHONE_NUMBER = "local_phone_number";
    /**
     * The usage keys form one attach-time ledger: per-IMEI totals under this prefix plus the IMEI,
     * one open IMEI session (IMEI and start time, where a start of 0 means none), an all-devices
     * total, and one open anonymous-session start (0 means none).
     */
    private static final String PREF_USB_USAGE_TOTAL_PREFIX = "usb_usage_total_ms_";
    private static final String PREF_USB_USAGE_SESS_IMEI = "usb_usage_sess_imei";
    private static final String PREF_USB_USAGE_SESS_START_MS = "usb_usage_sess_start_ms";
    private static final String PREF_USB_ALL_DEVICES_TOTAL_MS = "usb_usage_all_devices_total_ms";
    private static final String PREF_USB_ANON_SESS_START_MS = "usb_usage_anon_sess_start_ms";

    /**
     * Lazy singleton using double-checked locking on the volatile field. The context from the
     * first call is kept for the singleton's lifetime, and later context arguments are ignored.
     */
    public static UsbDeviceController getInstance(Context context) {
        if (instance == null) {
            synchronized (UsbDeviceController.class) {
                if (instance == null) {
                    instance = new UsbDeviceController(context);
                }
            }
        }
        return instance;
    }

    // data members
    private static volatile UsbDeviceController instance;

    private Context mContext;
    private UsbManager usbManager;
    private UsbDevice mDevice;
    private SharedPreferences sharedPreferences;

    private String mProductName;
    private String mManufacturerName;
    private int mVendorId;
    private int mProductId;
    /**
     * Changed only through updateState, which notifies listeners only when the value actually
     * differs.
     */
    private UsbDeviceState currentState;
    private final List<UsbDeviceStateListener> stateListeners;

    private AtModemController atCmdInterface;
    private OkHttpClient httpClient;
    private boolean isCapabilityAuthenticated;
    /**
     * Filled with CALLING and NFC only after the auth-result step returns "pass". It is emptied on
     * server rejection, by clearCapabilityState and whenever a new AT session starts.
     */
    private Set<DeviceCapability> authenticatedCapabilities;

    /** 本机号是否来自 AT+URDL 回包；为 true 时 host 号不覆盖 */
    private boolean localPhoneFromModem;
    /**
     * Set when the URDL query is sent, so only one query goes out per session.
     * clearCapabilityState resets it for the next session.
     */
    private boolean localPhoneNumberQueriedThisSession;
    /**
     * Becomes true only when the URDL reply arrives. Until then whenLocalPhoneCapabilityKnown
     * queues its callbacks and supportsLocalPhoneQuery returns false.
     */
    private boolean localPhoneQueryResolved;
    private boolean localPhoneCommandSupported;
    /**
     * Runnables waiting for the URDL reply. They are added and drained under the lock on this, and
     * run outside it.
     */
    private final List<Runnable> pendingLocalPhoneReady = new ArrayList<>();
    /**
     * Each of connect, read and write gets its own 30-second limit, so one slow request can block
     * a worker thread for up to about 90 seconds.
     */
    private static final int HTTP_TIMEOUT_SECONDS = 30;
    // Base of the capability-authentication server's URLs; the system property below replaces it
    // (e.g. with a server on this machine in tests).
    private static final String DEVICE_AUTH_BASE_URL_PROPERTY = "travelerdialer.device_auth_base_url";
    private static final String DEVICE_AUTH_BASE_URL = "https://api.acme.example/svc";
    //残废机注册服务器失败重试，最大重试次数。以及重试间隔时长
    private static final int REGISTER_NETWORK_MAX_RETRY = 3;
    /**
     * Only a null register result (I/O error or empty body) is retried, and server rejections are
     * not. With 3 retries there are at most four register attempts and about 6000 ms of waiting in
     * total, for example attempts 0, 1, 2 and 3 and then failure 2002.
     */
    private static final long REGISTER_NETWORK_RETRY_INTERVAL_MS = 2000L;
    // 能力认证流程使用的全局锁，防止多次初始化
    private final Object capabilityAuthLock = new Object();
    /**
     * Guarded by capabilityAuthLock. It is true from the moment a run starts until
     * notifyCapabilityAuthFinished, and it covers the AT and HTTP steps that run on later threads.
     */
    private boolean capabilityAuthInProgress;
    private final List<CapabilityAuthCallback> pendingCapabilityAuthCallbacks = new ArrayList<>();


    // data structure
    public enum UsbDeviceState {
        /**
         * DISCONNECTED means no supported device. ATTACHED_NO_PERMISSION means a device is found
         * but access is not granted. CONNECTING means permission is held but the AT channel is not
         * yet up. READY is set only by onAtChannelReady while a device is known.
         */
        DISCONNECTED,
        ATTACHED_NO_PERMISSION,
        CONNECTING,
        READY
    }

    /**
     * Called synchronously on whichever thread triggered updateState, and only when the state
     * really changes.
     */
    public interface UsbDeviceStateListener {
        void onUsbDeviceStateChanged(UsbDeviceState newState);
    }

    /**
     * Failure codes in this class: 2001 null device; 2002 register network failure after retries;
     * 2003 register rejected or missing data; 2004 AT interface missing, AT error or timeout, or
     * end reply without JSON; 2005 device JSON missing or unparsable; 2006 authorize or
     * auth-result request failures; 2007 result not "pass"; 2008 workflow JSON error or USB
     * disconnect.
     */
    public interface CapabilityAuthCallback {
        void onSuccess();
        void onFailure(int errCode, String errMsg);
    }

    /**
     * usbManager and sharedPreferences must be assigned before initUsbDevice, because it probes
     * devices and may start anonymous usage timing. The listener list is still empty then, so the
     * initial state change notifies nobody.
     */
    private UsbDeviceController(Context context) {
        mContext = context;
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        sharedPreferences = context.getSharedPreferences(PREF_NAME_DEVICE_CONTROLLER, Context.MODE_PRIVATE);
        currentState = UsbDeviceState.DISCONNECTED;
        stateListeners = new ArrayList<>();
        isCapabilityAuthenticated = false;
        authenticatedCapabilities = new HashSet<>();

        initUsbDevice();

        initHttpClient();

        atCmdInterface = AtModemController.getInstance(mContext);
    }

    /**
     * Same as clearCapabilityState(false).
     */
    public void clearCapabilityState() {
        clearCapabilityState(false);
    }

    /**
     * Ends everything tied to the current USB session. The stored local phone number preference is
     * kept, but all flags about how and whether it was queried are reset, so the next session
     * queries URDL again.
     */
    public void clearCapabilityState(boolean syncPersist) {
        authenticatedCapabilities.clear();
        isCapabilityAuthenticated = false;
        // Callers still waiting on an in-flight authentication get failure 2008 now, and the
        // in-progress flag drops, so a later start begins a new run. A worker still running can
        // later finish into an empty callback list.
        notifyCapabilityAuthFinished(false, 2008, "USB disconnected");
        if (mContext != null) {
            TelephonyStateStore stateStore = TelephonyStateStore.of(mContext);
            // Both telephony flags are written and persisted under the store's own lock so readers
            // see them change together.
            synchronized (stateStore.lock) {
                stateStore.simReady = false;
                stateStore.netReady = false;
                stateStore.persist();
            }
            BusinessSubscriptionClient.getInstance(mContext).resetSession();
            LocalBusinessStatusManager.getInstance(mContext).clear();
        }
        localPhoneNumberQueriedThisSession = false;
        localPhoneQueryResolved = false;
        localPhoneCommandSupported = false;
        localPhoneFromModem = false;
        // Waiting runnables are dropped without being run, and the next session's URDL reply
        // serves new waiters.
        pendingLocalPhoneReady.clear();
        Log.d(TAG, "已清除能力认证内存态（本机号 preference 保留）, syncPersist=" + syncPersist);
    }

    /**
     * Returns the application context, or null when no context was given.
     */
    public Context getApplicationContext() {
        if (mContext != null){
            return mContext.getApplicationContext();
        }
        return null;
    }

    /**
     * Re-scans lazily when no device is cached. The re-scan goes through updateState, so this
     * getter can change the state and notify listeners.
     */
    public UsbDevice getDevice(){
        if (mDevice == null) {
            initUsbDevice();
        }
        return mDevice;
    }

    public boolean isUsbReady() {
        return currentState == UsbDeviceState.READY;
    }

    /**
     * On API 34 and above the request goes through an activity started in a new task, since
     * mContext need not be an activity. Below that, UsbManager shows the dialog and answers with a
     * broadcast of the app-specific action limited to this package.
     */
    public void requestUsbPermission(UsbDevice device) {
        if (android.os.Build.VERSION.SDK_INT >= 34) { // Android 14 + (android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            Intent intent = new Intent(mContext, UsbPermissionActivity.class);
            intent.putExtra("device", device);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent("com.cmcc.travelerdialer.GRANT_USB");
            intent.setPackage(mContext.getPackageName());
            PendingIntent permissionIntent;
            // FLAG_MUTABLE lets UsbManager add the device and grant result as extras to the
            // broadcast intent.
            permissionIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    public void startCapabilityAuthentication(UsbDevice device, CapabilityAuthCallback callback) {
        // A null device fails at once with 2001 and never touches the shared queue or the
        // in-progress flag.
        if (device == null) {
            Log.e(TAG, "Acme Device is null.");
            if (callback != null) {
                callback.onFailure(2001, "Acme Device is null.");
            }
            return;
        }
        boolean startThread;
        // The callback is queued before the in-progress check, so a caller arriving during a run
        // joins it and receives that run's outcome instead of starting a second one.
        synchronized (capabilityAuthLock) {
            if (callback != null) {
                pendingCapabilityAuthCallbacks.add(callback);
            }
            if (capabilityAuthInProgress) {
                Log.d(TAG, "Capability auth already in progress, join pending ("
                        + pendingCapabilityAuthCallbacks.size() + ")");
                startThread = false;
            } else {
                capabilityAuthInProgress = true;
                Log.d(TAG, "Start capability authentication");
                startThread = true;
            }
        }
        if (!startThread) {
            return;
        }
        // Only the first caller reaches here. The worker wraps notifyCapabilityAuthFinished, so
        // whichever step ends the flow answers every queued callback and clears the flag.
        Thread authThread = new Thread(() -> performCapabilityAuthentication(new CapabilityAuthCallback() {
            @Override
            public void onSuccess() {
                notifyCapabilityAuthFinished(true, 0, null);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                notifyCapabilityAuthFinished(false, errCode, errMsg);
            }
        }, 0), "CapabilityAuth");
        authThread.start();
    }

    /**
     * Copies and clears the queue under the lock, then invokes the callbacks outside it. A
     * callback can therefore call startCapabilityAuthentication again without blocking, and it
     * starts a fresh run because the flag is already false.
     */
    private void notifyCapabilityAuthFinished(boolean success, int errCode, String errMsg) {
        List<CapabilityAuthCallback> pending;
        synchronized (capabilityAuthLock) {
            capabilityAuthInProgress = false;
            pending = new ArrayList<>(pendingCapabilityAuthCallbacks);
            pendingCapabilityAuthCallbacks.clear();
        }
        for (CapabilityAuthCallback cb : pending) {
            if (cb == null) {
                continue;
            }
            // A throwing callback is logged so the remaining callbacks still get their result.
            try {
                if (success) {
                    cb.onSuccess();
                } else {
                    cb.onFailure(errCode, errMsg);
                }
            } catch (Exception e) {
                Log.w(TAG, "CapabilityAuthCallback error", e);
            }
        }
    }

    /**
     * Five steps: register the Android ID and model to get phone_id and nonce; send AT start with
     * the register data; post the device's JSON plus nonce to authorize; send AT end with time and
     * sign; post the device's access value to auth-result. Each AT reply is handled on a new
     * thread so the blocking HTTP calls never run inside the AT callback.
     */
    private void performCapabilityAuthentication(CapabilityAuthCallback callback, int registerRetry) {
        String androidId = getAndroidId();
        try {
            Log.d(TAG, "STEP1，Register to Acme server." + (registerRetry > 0 ? " (register network retry "
                    + registerRetry + "/" + REGISTER_NETWORK_MAX_RETRY + ")" : ""));
            JSONObject requestJson = new JSONObject();
            requestJson.put("phone_id", androidId);
            String phoneModel = Build.MODEL;
            requestJson.put("phone_model", phoneModel != null ? phoneModel : "");
            String url = deviceAuthUrl("/api/v1/app/register");
            // sendHttpPostRequestSync returns null only on an I/O error or an empty body. A
            // non-2xx reply with a body comes back as text and is judged by isPlatformApiSuccess.
            String responseStr = sendHttpPostRequestSync(url, requestJson.toString());
            if (responseStr == null) {
                Log.e(TAG, "REGISTER network/http failed. uri=" + url
                        + ", requestJson=" + requestJson
                        + ", attempt=" + registerRetry + "/" + REGISTER_NETWORK_MAX_RETRY);
                // Retries by recursing with the attempt number plus one. If the sleep is
                // interrupted, the interrupt flag is restored, so later sleeps in this chain throw
                // at once and the remaining retries run without delay.
                if (registerRetry < REGISTER_NETWORK_MAX_RETRY) {
                    int nextAttempt = registerRetry + 1;
                    Log.w(TAG, "REGISTER network failed, retry capability auth "
                            + nextAttempt + "/" + REGISTER_NETWORK_MAX_RETRY
                            + " after " + REGISTER_NETWORK_RETRY_INTERVAL_MS + "ms.");
                    try {
                        Thread.sleep(REGISTER_NETWORK_RETRY_INTERVAL_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    performCapabilityAuthentication(callback, nextAttempt);
                    return;
                }
                if (callback != null) {
                    callback.onFailure(2002, "REGISTER, Network error.");
                }
                return;
            }

            JSONObject responseJson = new JSONObject(responseStr);
            // A rejection (statusCode not 200 or errCode not 0) is final. It goes through
            // failCapabilityAuth so no capability from an earlier run survives.
            if (!isPlatformApiSuccess(responseJson)) {
                Log.e(TAG, "REGISTER server rejected. uri=" + url
                        + ", requestJson=" + requestJson
                        + ", responseJson=" + responseStr);
                failCapabilityAuth(callback, 2003, getPlatformErrMsg(responseJson));
                return;
            }
            JSONObject dataJson = responseJson.optJSONObject("data");
            // Both phone_id and nonce must be non-empty. The nonce is carried into steps 3 and 5.
            if (dataJson == null
                    || TextUtils.isEmpty(dataJson.optString("phone_id"))
                    || TextUtils.isEmpty(dataJson.optString("nonce"))) {
                Log.e(TAG, "REGISTER response data missing. uri=" + url
                        + ", responseJson=" + responseStr);
                if (callback != null) {
                    callback.onFailure(2003, "REGISTER failed：data missing phone_id/nonce");
                }
                return;
            }
            final String finalDevice_id = dataJson.getString("phone_id");
            final String finalNonce = dataJson.getString("nonce");
            Log.d(TAG, "STEP1 finished. get phone_id=" + finalDevice_id + ", nonce=" + finalNonce);

            Log.d(TAG, "STEP2: SEND AT cmd to Acme device,call AT+CALLCONTROLAUTH=\"start\"");
            // The whole register data object is forwarded to the modem. Every double quote is
            // replaced by the escape \22 so the JSON can sit inside the quoted AT string
            // parameter; for example {"nonce":"n1"} becomes {\22nonce\22:\22n1\22}.
            String atCmd = "CALLCONTROLAUTH=\"start\",\"" + dataJson.toString().replace("\"", "\\22") + "\"";
            // Checked once here. The end command in step 4 reuses the same interface without
            // checking again.
            if (atCmdInterface == null || atCmdInterface.commandManager == null) {
                if (callback != null) {
                    callback.onFailure(2004, "AT cmd interface is null.");
                }
                return;
            }
            // An AT error or timeout ends the run with 2004, and no result is reported to the
            // server.
            atCmdInterface.commandManager.enqueueCommand(atCmd, true, 20000, new AtCallback() {
                @Override
                public void onSuccess(String cmd, List<String> response) {
                    Log.d(TAG, "AT CALLCONTROLAUTH start response: " + response);
                    new Thread(() -> {
                        try {
                            // The device reply may span several lines. Only the text from the
                            // first '{' to the last '}' of the merged lines is parsed.
                            String jsonStr = extractJsonFromResponse(response);
                            if (jsonStr == null || jsonStr.isEmpty()) {
                                if (callback != null) {
                                    callback.onFailure(2005, "Acme device return json error.");
                                }
                                return;
                            }
                            JSONObject jsonData = new JSONObject(jsonStr);
                            // The authorize request carries the step 1 nonce next to the device's
                            // own fields. A nonce key already present in the device reply is
                            // overwritten.
                            jsonData.put("nonce", finalNonce);
                            Log.d(TAG, "STEP3:send Acme device json data to Acme Server call api/authorize." + jsonData);
                            String url = deviceAuthUrl("/api/v1/app/authorize");
                            String authorizeResponseStr = sendHttpPostRequestSync(url, jsonData.toString());

                            Log.d(TAG, "authorizeResponseStr response:" + authorizeResponseStr);
                            if (authorizeResponseStr == null) {
                                if (callback != null) {
                                    callback.onFailure(2006, "AUTH failed, server verify failed.");
                                }
                                return;
                            }
                            JSONObject authorizeResponseJson = new JSONObject(authorizeResponseStr);
                            if (!isPlatformApiSuccess(authorizeResponseJson)) {
                                Log.e(TAG, "AUTH authorize failed. responseJson=" + authorizeResponseStr);
                                failCapabilityAuth(callback, 2006, getPlatformErrMsg(authorizeResponseJson));
                                return;
                            }
                            JSONObject authorizeDataJson = authorizeResponseJson.optJSONObject("data");
                            // Authorize must return authorized true plus non-empty time and sign.
                            // Only time and sign are passed to the device in the end command.
                            if (authorizeDataJson == null
                                    || !authorizeDataJson.optBoolean("authorized", false)
                                    || TextUtils.isEmpty(authorizeDataJson.optString("time"))
                                    || TextUtils.isEmpty(authorizeDataJson.optString("sign"))) {
                                Log.e(TAG, "AUTH authorize data invalid. responseJson=" + authorizeResponseStr);
                                if (callback != null) {
                                    callback.onFailure(2006, "AUTH failed, authorize data invalid.");
                                }
                                return;
                            }
                            JSONObject endParamsJson = new JSONObject();
                            endParamsJson.put("time", authorizeDataJson.getString("time"));
                            endParamsJson.put("sign", authorizeDataJson.getString("sign"));
                            String endAtCmd = "CALLCONTROLAUTH=\"end\",\"" + endParamsJson.toString().replace("\"", "\\22") + "\"";
                            Log.d(TAG, "STEP4: Send AT Cmd to Acme device（end）" + endAtCmd);
                            atCmdInterface.commandManager.enqueueCommand(endAtCmd, true, 20000, new AtCallback() {
                                @Override
                                public void onSuccess(String cmd, List<String> response) {
                                    Log.d(TAG, "AT end cmd response: " + response);
                                    new Thread(() -> {
                                        try {
                                            // Without JSON in the end reply, a "failed" result is
                                            // reported to the server in the background while the
                                            // caller gets 2004.
                                            String jsonStr = extractJsonFromResponse(response);
                                            if (jsonStr == null || jsonStr.isEmpty()) {
                                                reportAuthResult(finalDevice_id, finalNonce, "failed");
                                                if (callback != null) {
                                                    callback.onFailure(2004, "AT cmd response error, format may be wrong.");
                                                }
                                                return;
                                            }
                                            JSONObject finalJson = new JSONObject(jsonStr);
                                            // A missing access field is sent as an empty string,
                                            // which the server then judges.
                                            String access = finalJson.optString("access", "");
                                            Log.d(TAG, "STEP5: send final result to Acme server.");
                                            String authResultUrl = deviceAuthUrl("/api/v1/app/auth-result");
                                            JSONObject resultRequestJson = new JSONObject();
                                            resultRequestJson.put("phone_id", finalDevice_id);
                                            resultRequestJson.put("nonce", finalNonce);
                                            resultRequestJson.put("access", access);
                                            String requestJsonStr = resultRequestJson.toString();
                                            String authResultResponse = sendHttpPostRequestSync(authResultUrl, requestJsonStr);
                                            if (authResultResponse == null) {
                                                Log.e(TAG, "Auth result request failed.");
                                                if (callback != null) {
                                                    callback.onFailure(2006, "Auth result request failed.");
                                                }
                                            } else {
                                                JSONObject resultJson = new JSONObject(authResultResponse);
                                                JSONObject resultDataJson = resultJson.optJSONObject("data");
                                                String resultAccess = resultDataJson != null
                                                        ? resultDataJson.optString("access", "")
                                                        : "";
                                                boolean platformSuccess = isPlatformApiSuccess(resultJson);
                                                // Success needs both a platform-level success and
                                                // data.access exactly "pass". For example,
                                                // statusCode 200, errCode 0 and access "deny" fail
                                                // with 2007 and the message "auth failed access:
                                                // deny".
                                                if (!platformSuccess || !"pass".equals(resultAccess)) {
                                                    String errMsg = !platformSuccess
                                                            ? getPlatformErrMsg(resultJson)
                                                            : "auth failed access: " + resultAccess;
                                                    Log.e(TAG, "AUTH auth-result failed. responseJson="
                                                            + authResultResponse + ", reason=" + errMsg);
                                                    failCapabilityAuth(callback, 2007, errMsg);
                                                    return;
                                                }
                                                // The only place capabilities are granted.
                                                // isCapabilityAuthenticated(DeviceCapability) reads
                                                // this set.
                                                authenticatedCapabilities.add(DeviceCapability.CALLING);
                                                authenticatedCapabilities.add(DeviceCapability.NFC);
                                                isCapabilityAuthenticated = true;
                                                Log.d(TAG, "Auth pass, enable CALLING and NFC ability.");
                                                if (callback != null) {
                                                    callback.onSuccess();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG, "parse json data failed.", e);
                                            if (callback != null) {
                                                callback.onFailure(2005, "final result error: " + e.getMessage());
                                            }
                                        }
                                    }).start();
                                }
                                @Override
                                public void onError(String cmd, String error) {
                                    if (callback != null) {
                                        callback.onFailure(2004, "AT end cmd failed: " + error);
                                    }
                                }
                                @Override
                                public void onTimeout(String cmd) {
                                    Log.e(TAG, "AT end cmd timeout.");
                                    if (callback != null) {
                                        callback.onFailure(2004, "AT end cmd timeout.");
                                    }
                                }
                            }, null);
                        } catch (JSONException e) {
                            Log.e(TAG, "json format error.", e);
                            reportAuthResult(androidId, finalNonce, "failed");
                            if (callback != null) {
                                callback.onFailure(2005, "auth info parse error: " + e.getMessage());
                            }
                        }
                    }).start();
                }
                @Override
                public void onError(String cmd, String error) {
                    Log.e(TAG, "AT start cmd error: " + error);
                    if (callback != null) {
                        callback.onFailure(2004, "AT start cmd error: " + error);
                    }
                }
                @Override
                public void onTimeout(String cmd) {
                    Log.e(TAG, "AT start cmd timeout.");
                    if (callback != null) {
                        callback.onFailure(2004, "AT start cmd timeout.");
                    }
                }
            }, null);
        } catch (JSONException e) {
            Log.e(TAG, "能力认证流程异常", e);
            reportAuthResult(androidId, null, "Failed");
            if (callback != null) {
                callback.onFailure(2008, "auth workflow error: " + e.getMessage());
            }
        }
    }

    /**
     * Used for server-side rejections. Capabilities are cleared before the callback runs, so code
     * reacting to the failure sees none.
     */
    private void failCapabilityAuth(CapabilityAuthCallback callback, int errCode, String errMsg) {
        authenticatedCapabilities.clear();
        isCapabilityAuthenticated = false;
        Log.e(TAG, "Capability auth flow ended. errorCode=" + errCode + ", errMsg=" + errMsg);
        if (callback != null) {
            callback.onFailure(errCode, errMsg);
        }
    }

    /**
     * One client serves both the synchronous and the asynchronous posts.
     */
    private void initHttpClient() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }


    /**
     * Startup scan. A device found without permission also opens an anonymous usage session, since
     * no IMEI is known yet. The log line shows the previous identity fields when no device is
     * found.
     */
    private void initUsbDevice() {
        mDevice = findDevice();
        UsbDeviceState nextState;
        if (mDevice == null) {
            nextState = UsbDeviceState.DISCONNECTED;
        } else {
            updateDeviceInfo(mDevice);
            if (!checkUsbPermission(mDevice)) {
                markAnonymousUsbAttached();
                nextState = UsbDeviceState.ATTACHED_NO_PERMISSION;
            } else {
                nextState = UsbDeviceState.CONNECTING;
            }
        }
        updateState(nextState);
        Log.d(TAG, "USB Device, VendorId:" + mVendorId + " ProductId:" + mProductId +
                " mProductName:" + mProductName + " ManufacturerName:" + mManufacturerName);
    }

    /**
     * Returns the first device that UsbSerialProber has a serial driver for. Other attached
     * devices are only logged, and null means no supported device.
     */
    private UsbDevice findDevice() {
        UsbDevice supportedDevice = UsbSerialProber.findFirstSupportedDevice(usbManager);
        if (supportedDevice != null) {
            Log.d(TAG, "findDevice (supported modem) VendorId:" + supportedDevice.getVendorId()
                    + " ProductId:" + supportedDevice.getProductId() + " " + supportedDevice);
            return supportedDevice;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Log.d(TAG, "findDevice (no serial driver) VendorId:" + device.getVendorId()
                    + " ProductId:" + device.getProductId());
        }
        return null;
    }

    /**
     * A null device leaves the previous identity fields unchanged.
     */
    private void updateDeviceInfo(UsbDevice device) {
        if (device == null) {
            return;
        }
        mProductName = device.getProductName();
        mManufacturerName = device.getManufacturerName();
        mVendorId = device.getVendorId();
        mProductId = device.getProductId();
    }

    /** 本机号写入 SP */
    private void saveLocalPhoneNumber(String phoneNumber) {
        // A null number is stored as an empty string, which getLocalPhoneNumber treats as "no
        // number". apply writes in the background, but later reads of the same preferences already
        // see the new value.
        if (sharedPreferences == null) {
            return;
        }
        sharedPreferences.edit().putString(PREF_LOCAL_PHONE_NUMBER,
                phoneNumber != null ? phoneNumber : "").apply();
    }

    /**
     * Returns "" when nothing is stored.
     */
    public String getLocalPhoneNumber() {
        if (sharedPreferences == null) {
            return "";
        }
        String value = sharedPreferences.getString(PREF_LOCAL_PHONE_NUMBER, "");
        return value != null ? value : "";
    }

    /**
     * 等待本轮 IMS 后的本机号查询结束（含 URDL 支持能力探测）。
     */
    public void whenLocalPhoneCapabilityKnown(Runnable callback) {
        // If the URDL reply has already arrived, the callback runs at once on the caller's thread.
        // Otherwise it is queued and later runs on the thread that delivers the reply. The check
        // and the enqueue share the lock on this with deliverLocalPhoneCapability, so no callback
        // is lost between resolution and draining.
        if (callback == null) {
            return;
        }
        synchronized (this) {
            if (!localPhoneQueryResolved) {
                pendingLocalPhoneReady.add(callback);
                return;
            }
        }
        // 如果已经查询过，直接放行
        callback.run();
    }

    /**
     * Publishes the result and takes the queue under the lock, then runs the callbacks outside it.
     * A failing callback is logged and does not stop the rest.
     */
    private void deliverLocalPhoneCapability(boolean commandSupported) {
        List<Runnable> toRun;
        synchronized (this) {
            localPhoneQueryResolved = true;
            localPhoneCommandSupported = commandSupported;
            toRun = new ArrayList<>(pendingLocalPhoneReady);
            pendingLocalPhoneReady.clear();
        }
        for (Runnable r : toRun) {
            try {
                r.run();
            } catch (Exception e) {
                Log.w(TAG, "local phone capability callback failed", e);
            }
        }
    }

    /** 本轮 IMS 是否支持服务器手机号查询（AT+URDL 响应判定） */
    public boolean supportsLocalPhoneQuery() {
        // Stays false until the URDL reply arrives, whatever the command support turns out to be.
        return localPhoneQueryResolved && localPhoneCommandSupported;
    }

    public boolean isLocalPhoneCapabilityResolved() {
        return localPhoneQueryResolved;
    }

    // 判断能力是否已认证
    public boolean isCapabilityAuthenticated(DeviceCapability capability) {
        // True only for capabilities granted by the current AT session's completed authentication.
        return authenticatedCapabilities.contains(capability);
    }

    public boolean isCapabilityAuthenticationInProgress() {
        synchronized (capabilityAuthLock) {
            return capabilityAuthInProgress;
        }
    }

    /**
     * Checks the cached product name first. If that does not match, it falls back to getDevice,
     * which may re-scan and change the state.
     */
    public boolean requiresCapabilityAuthentication() {
        // 判断当前设备是否需要能力认证
        if (UsbId.isCapabilityAuthRequired(mProductName)) {
            return true;
        }
        UsbDevice device = getDevice();
        return device != null && UsbId.isCapabilityAuthRequired(device.getProductName());
    }


    public UsbDeviceState getDeviceState() {
        return currentState;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getManufacturerName() {
        return mManufacturerName;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    /**
     * 0 when no device is known.
     */
    public int getDeviceId() {
        return mDevice != null ? mDevice.getDeviceId() : 0;
    }

    /**
     * Empty when no device is known.
     */
    public String getDeviceName() {
        return mDevice != null ? mDevice.getDeviceName() : "";
    }

    public void addStateListener(UsbDeviceStateListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(UsbDeviceStateListener listener) {
        stateListeners.remove(listener);
    }

    public boolean checkUsbPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    /**
     * Returns UsbManager.openDevice's result, which is null when the device cannot be opened. The
     * caller owns the returned connection and must close it.
     */
    public UsbDeviceConnection getDeviceConnection(UsbDevice device) {
        return usbManager.openDevice(device);
    }

    /**
     * Same decision as initUsbDevice, but for the device handed in by the attach event. A null
     * device means DISCONNECTED while the old identity fields are left as they were.
     */
    public void onDeviceAttached(UsbDevice newDevice) {
        mDevice = newDevice;
        UsbDeviceState nextState;
        if (newDevice == null) {
            nextState = UsbDeviceState.DISCONNECTED;
        } else {
            updateDeviceInfo(newDevice);
            if (!checkUsbPermission(newDevice)) {
                markAnonymousUsbAttached();
                nextState = UsbDeviceState.ATTACHED_NO_PERMISSION;
            } else {
                nextState = UsbDeviceState.CONNECTING;
            }
        }
        updateState(nextState);
    }

    /**
     * Open usage sessions are credited first, while their keys are still in the preferences, and
     * only then are identity and state cleared.
     */
    public void onDisconnected() {
        markUsbDetached();
        mDevice = null;
        mProductName = null;
        mManufacturerName = null;
        mVendorId = 0;
        mProductId = 0;
        updateState(UsbDeviceState.DISCONNECTED);
    }

    /**
     * Permission is taken as granted without being checked again, so a non-null device goes
     * straight to CONNECTING.
     */
    public void onPermissionGranted(UsbDevice newDevice) {
        mDevice = newDevice;
        UsbDeviceState nextState;
        if (newDevice == null) {
            nextState = UsbDeviceState.DISCONNECTED;
        } else {
            updateDeviceInfo(newDevice);
            nextState = UsbDeviceState.CONNECTING;
        }
        updateState(nextState);
    }

    /**
     * Old capability state is invalidated before READY is published, so listeners reacting to
     * READY never see capabilities from a previous AT session. READY needs a known device;
     * otherwise the state becomes DISCONNECTED. A READY device that needs it is then authenticated
     * anew for this session.
     */
    public void onAtChannelReady() {
        invalidateCapabilityAuthForNewAtSession();
        UsbDeviceState nextState = mDevice != null ? UsbDeviceState.READY : UsbDeviceState.DISCONNECTED;
        updateState(nextState);
        // Started with a null callback, so only callers who join while it runs hear its result.
        if (nextState == UsbDeviceState.READY && requiresCapabilityAuthentication()) {
            startCapabilityAuthentication(mDevice, null);
        }
    }

    /**
     * 每次 AT 右口就绪都必须重新做能力认证，禁止复用上一轮真值。
     */
    private void invalidateCapabilityAuthForNewAtSession() {
        // Also drops the telephony SIM and network flags, because a new AT session has to report
        // them again.
        authenticatedCapabilities.clear();
        isCapabilityAuthenticated = false;
        if (mContext != null) {
            TelephonyStateStore stateStore = TelephonyStateStore.of(mContext);
            synchronized (stateStore.lock) {
                stateStore.simReady = false;
                stateStore.netReady = false;
                stateStore.persist();
            }
        }
        Log.d(TAG, "AT channel ready: cleared in-memory capability auth for re-auth");
    }

    /**
     * Null is ignored and an unchanged state notifies nobody. Listeners are called over a copy, so
     * they may add or remove themselves during dispatch, and a throwing listener does not stop the
     * others.
     */
    private void updateState(UsbDeviceState nextState) {
        if (nextState == null) {
            return;
        }
        if (nextState != currentState) {
            currentState = nextState;
            Log.d(TAG, "USB device state changed to: " + nextState);
            List<UsbDeviceStateListener> copy = new ArrayList<>(stateListeners);
            for (UsbDeviceStateListener listener : copy) {
                try {
                    listener.onUsbDeviceStateChanged(nextState);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying UsbDeviceStateListener", e);
                }
            }
        }
    }

    /**
     * A null IMEI yields the bare prefix, a key that getTotalUsbUsageAllDevicesMs skips because it
     * requires something after the prefix.
     */
    private static String usageTotalKey(String imei) {
        if (imei == null) {
            return PREF_USB_USAGE_TOTAL_PREFIX;
        }
        return PREF_USB_USAGE_TOTAL_PREFIX + imei;
    }

    /**
     * Closes the IMEI session and the anonymous session in one editor, so both totals and both
     * resets are applied together.
     */
    private synchronized void markUsbDetached() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        flushImeiSessionToPerDevice(editor);
        flushAnonymousSessionToAllDevices(editor);
        editor.apply();
    }

    /**
     * 开始按 IMEI 计时的挂载会话，并结算无 IMEI 阶段的匿名会话。
     */
    public synchronized void markUsbUsageSessionStarted(String imei) {
        // Reopening the already open session for the same IMEI changes nothing. Otherwise earlier
        // sessions are credited first: for example, an anonymous start at 1000 and IMEI A at 4000
        // add 3000 ms to the all-devices total and open A at 4000.
        if (TextUtils.isEmpty(imei)) {
            return;
        }
        String curSess = sharedPreferences.getString(PREF_USB_USAGE_SESS_IMEI, "");
        long curStart = sharedPreferences.getLong(PREF_USB_USAGE_SESS_START_MS, 0L);
        if (imei.equals(curSess) && curStart > 0L) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        flushImeiSessionToPerDevice(editor);
        flushAnonymousSessionToAllDevices(editor);
        editor.putString(PREF_USB_USAGE_SESS_IMEI, imei);
        editor.putLong(PREF_USB_USAGE_SESS_START_MS, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * 无 IMEI 阶段的挂载会话，计入「全部设备」。
     */
    public synchronized void markAnonymousUsbAttached() {
        // Only starts timing when neither an IMEI session nor an anonymous session is open, so
        // repeated no-permission attaches keep the first start time.
        String curSess = sharedPreferences.getString(PREF_USB_USAGE_SESS_IMEI, "");
        long curStart = sharedPreferences.getLong(PREF_USB_USAGE_SESS_START_MS, 0L);
        if (!TextUtils.isEmpty(curSess) && curStart > 0L) {
            return;
        }
        if (sharedPreferences.getLong(PREF_USB_ANON_SESS_START_MS, 0L) > 0L) {
            return;
        }
        sharedPreferences.edit()
                .putLong(PREF_USB_ANON_SESS_START_MS, System.currentTimeMillis())
                .apply();
    }

    /**
     * Always clears the open-session keys, but credits time only when both the IMEI and the start
     * are present. The delta is clamped at 0 if the clock went back. Example: start 10000, now
     * 70000, stored total 5000 gives 65000.
     */
    private void flushImeiSessionToPerDevice(SharedPreferences.Editor editor) {
        String prevSess = sharedPreferences.getString(PREF_USB_USAGE_SESS_IMEI, "");
        long prevStart = sharedPreferences.getLong(PREF_USB_USAGE_SESS_START_MS, 0L);
        editor.remove(PREF_USB_USAGE_SESS_IMEI);
        editor.putLong(PREF_USB_USAGE_SESS_START_MS, 0L);
        if (!TextUtils.isEmpty(prevSess) && prevStart > 0L) {
            long delta = Math.max(0L, System.currentTimeMillis() - prevStart);
            String key = usageTotalKey(prevSess);
            long prevTotal = sharedPreferences.getLong(key, 0L);
            editor.putLong(key, prevTotal + delta);
        }
    }

    private void flushAnonymousSessionToAllDevices(SharedPreferences.Editor editor) {
        // The elapsed anonymous time goes only to the all-devices total, since no IMEI can be
        // credited.
        long anonStart = sharedPreferences.getLong(PREF_USB_ANON_SESS_START_MS, 0L);
        if (anonStart <= 0L) {
            return;
        }
        long delta = Math.max(0L, System.currentTimeMillis() - anonStart);
        long allTotal = sharedPreferences.getLong(PREF_USB_ALL_DEVICES_TOTAL_MS, 0L);
        editor.putLong(PREF_USB_ALL_DEVICES_TOTAL_MS, allTotal + delta);
        editor.putLong(PREF_USB_ANON_SESS_START_MS, 0L);
    }

    /**
     * Stored total plus the live part of an open session for the same IMEI; for example 60000
     * stored and a session opened 5000 ms ago give 65000. Anonymous time is never counted here.
     */
    public synchronized long getUsbUsageDurationMs(String imei) {
        if (TextUtils.isEmpty(imei)) {
            return 0L;
        }
        long total = sharedPreferences.getLong(usageTotalKey(imei), 0L);
        String curSess = sharedPreferences.getString(PREF_USB_USAGE_SESS_IMEI, "");
        long curStart = sharedPreferences.getLong(PREF_USB_USAGE_SESS_START_MS, 0L);
        if (imei.equals(curSess) && curStart > 0L) {
            long now = System.currentTimeMillis();
            long delta = now - curStart;
            if (delta > 0L) {
                total += delta;
            }
        }
        return total;
    }

    /**
     * 采纳本机原始号（+86手机号）；本机号已由 AT+URDL 写入时不生效。
     */
    public boolean applyHostLocalPhoneNumber(String rawPhoneNumber) {
        // 先归一化，再只接受中国大陆手机号，避免脏号写入 SP
        if (TextUtils.isEmpty(rawPhoneNumber)) {
            Log.w(TAG, "applyHostLocalPhoneNumber ignored: empty");
            return false;
        }
        // Only a normalized form starting with "+86" whose remaining digits pass
        // isChinaMobileNumber is accepted; other forms are rejected with false.
        // localPhoneFromModem lives only in memory and clearCapabilityState resets it, so after a
        // disconnect a host number can replace a modem-supplied one still stored.
        String normalized = PhoneNumbers.normalizePhoneNumber(rawPhoneNumber);
        String localDigits = !TextUtils.isEmpty(normalized) && normalized.startsWith("+86")
                ? normalized.substring(3) : null;
        String canonical = null;
        if (localDigits != null && PhoneNumbers.isChinaMobileNumber(localDigits)) {
            canonical = "+86" + localDigits;
        }
        if (TextUtils.isEmpty(canonical)) {
            Log.w(TAG, "applyHostLocalPhoneNumber ignored: invalid China mobile number, raw=" + rawPhoneNumber);
            return false;
        }
        // modem 已给号则保护模块值，不被 host 覆盖
        if (localPhoneFromModem && !TextUtils.isEmpty(getLocalPhoneNumber())) {
            Log.d(TAG, "applyHostLocalPhoneNumber ignored: modem AT number already present");
            return false;
        }
        // 覆盖 SP，并查询订阅
        saveLocalPhoneNumber(canonical);
        localPhoneFromModem = false;
        Log.d(TAG, "applyHostLocalPhoneNumber saved host number=" + canonical);
        if (mContext != null) {
            // Returns true only when the number was saved, and that save also triggers the
            // subscription query.
            BusinessSubscriptionClient.getInstance(mContext).querySubscriptionOnce(canonical);
        }
        return true;
    }

    /** 取 AT 回包中第一行有效值（去掉前缀与引号） */
    public static String parseAtPlainTextValue(String raw) {
        // Skips blank lines, OK, ERROR and echoed AT lines, then takes the text after the first
        // colon and strips one pair of surrounding quotes. Example: "AT+X?", "+X: \"abc\"", "OK"
        // gives abc. A line ending in its only colon is returned whole. Returns "" when no line
        // qualifies.
        if (raw == null) {
            return "";
        }
        for (String line : raw.split("\\r?\\n")) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty()
                    || "OK".equalsIgnoreCase(trimmed)
                    || "ERROR".equalsIgnoreCase(trimmed)
                    || trimmed.startsWith("AT")
                    || trimmed.startsWith("at")) {
                continue;
            }
            int colon = trimmed.indexOf(':');
            String value = trimmed;
            if (colon >= 0 && colon < trimmed.length() - 1) {
                value = trimmed.substring(colon + 1).trim();
            }
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1);
            }
            return value;
        }
        return "";
    }

    /**
     * IMS 就绪后查询一次本机号（AT+URDL?）。
     */
    public void queryLocalPhoneNumberOnceAfterIms() {
        // If the AT interface is missing, it returns before setting the session flag, so a later
        // call can still send the query while waiters stay queued.
        if (localPhoneNumberQueriedThisSession || localPhoneQueryResolved) {
            return;
        }
        if (atCmdInterface == null || atCmdInterface.commandManager == null) {
            Log.w(TAG, "queryLocalPhoneNumberOnceAfterIms: AT interface null");
            return;
        }
        localPhoneNumberQueriedThisSession = true;
        Log.d(TAG, "IMS ready, query local phone number via AT+URDL?");
        // hasUrdl in the raw reply decides command support. A usable extracted number replaces the
        // stored one and is marked as coming from the modem; otherwise the cached number is kept.
        atCmdInterface.sendAt(raw -> {
            boolean supported = AtModemController.hasUrdl(raw);
            String fromModem = supported ? AtModemController.extractUrdlValue(raw) : "";
            if (!TextUtils.isEmpty(fromModem)) {
                saveLocalPhoneNumber(fromModem);
                localPhoneFromModem = true;
            } else {
                Log.d(TAG, "AT+URDL? no usable number, keep existing cache");
            }
            Log.d(TAG, "AT+URDL? supported=" + supported + ", hasNumber=" + !TextUtils.isEmpty(fromModem)
                    + ", fromModem=" + localPhoneFromModem + ", raw=" + raw);
            // Waiters are released before the subscription query, which uses the modem number or,
            // failing that, the cached one.
            deliverLocalPhoneCapability(supported);
            if (mContext != null) {
                String phone = !TextUtils.isEmpty(fromModem) ? fromModem : getLocalPhoneNumber();
                if (!TextUtils.isEmpty(phone)) {
                    BusinessSubscriptionClient.getInstance(mContext).querySubscriptionOnce(phone);
                }
            }
        }, "URDL?", true);
    }

    /**
     * Sum of the all-devices total, every per-IMEI total key (Long values only, bare prefix
     * excluded) and the live parts of any open IMEI or anonymous session. For example 1000 + 2000
     * + 3000 stored plus a session open 500 ms gives 6500. If reading the map fails, the total
     * gathered so far is kept.
     */
    public synchronized long getTotalUsbUsageAllDevicesMs() {
        long total = sharedPreferences.getLong(PREF_USB_ALL_DEVICES_TOTAL_MS, 0L);
        try {
            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(PREF_USB_USAGE_TOTAL_PREFIX)
                        && key.length() > PREF_USB_USAGE_TOTAL_PREFIX.length()) {
                    Object value = entry.getValue();
                    if (value instanceof Long) {
                        total += (Long) value;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getTotalUsbUsageAllDevicesMs iterate prefs: " + e.getMessage());
        }
        // 含当前 IMEI 或无 IMEI 挂载段
        String curSess = sharedPreferences.getString(PREF_USB_USAGE_SESS_IMEI, "");
        long curStart = sharedPreferences.getLong(PREF_USB_USAGE_SESS_START_MS, 0L);
        if (!TextUtils.isEmpty(curSess) && curStart > 0L) {
            long delta = System.currentTimeMillis() - curStart;
            if (delta > 0L) {
                total += delta;
            }
        }
        long anonStart = sharedPreferences.getLong(PREF_USB_ANON_SESS_START_MS, 0L);
        if (anonStart > 0L) {
            long delta = System.currentTimeMillis() - anonStart;
            if (delta > 0L) {
                total += delta;
            }
        }
        return total;
    }

    /**
     * When a callback is given it receives the Response and must close it; without one the
     * response is closed here. OkHttp runs the callback on its own dispatcher thread.
     */
    private void sendHttpPostRequestAsync(String url, String jsonString, Callback callback) {
        Log.d(TAG, "HTTP POST async >>> uri=" + url + ", requestJson=" + jsonString);
        RequestBody requestBodies = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        Request request = new Request.Builder().url(url).post(requestBodies).addHeader("Content-Type", "application/json; charset=utf-8").addHeader("Accept", "application/json").build();
        final String requestUrl = url;
        final String requestJson = jsonString;
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "HTTP POST async onFailure <<< uri=" + requestUrl + ", requestJson=" + requestJson, e);
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "HTTP POST async <<< uri=" + requestUrl + ", httpCode=" + response.code()
                        + ", httpMessage=" + response.message() + ", requestJson=" + requestJson);
                if (callback != null) {
                    callback.onResponse(call, response);
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Blocks the calling thread, so it must not run on Android's main thread; here it is called
     * only from the authentication worker threads. ResponseBody.string() reads and closes the
     * body, and a non-empty body is returned even for a non-2xx code.
     */
    private String sendHttpPostRequestSync(String url, String jsonString) {
        // 同步 POST：返回 body 供流程判断成败；解析失败由调用方按整单处理为失败。
        Log.d(TAG, "HTTP POST sync >>> uri=" + url + ", requestJson=" + jsonString);
        RequestBody requestBodies = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonString);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBodies)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Accept", "application/json")
                .build();
        try {
            Response response = httpClient.newCall(request).execute();
            String responseJson = "";
            if (response.body() != null) {
                responseJson = response.body().string();
            }
            Log.d(TAG, "HTTP POST sync <<< uri=" + url + ", httpCode=" + response.code()
                    + ", httpMessage=" + response.message() + ", responseJson=" + responseJson);
            if (!TextUtils.isEmpty(responseJson)) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "HTTP non-2xx with body (parse by caller): uri=" + url
                            + ", code=" + response.code() + ", message=" + response.message()
                            + ", requestJson=" + jsonString + ", responseJson=" + responseJson);
                }
                return responseJson;
            }
            Log.e(TAG, "HTTP empty body: uri=" + url + ", code=" + response.code()
                    + ", message=" + response.message() + ", requestJson=" + jsonString);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "HTTP请求异常: uri=" + url + ", requestJson=" + jsonString, e);
            return null;
        }
    }

    /**
     * The base is read on every request, so a changed setting applies to the next step.
     */
    private static String deviceAuthUrl(String path) {
        // The path is appended as-is, so a base ending in '/' would produce a double slash.
        return System.getProperty(DEVICE_AUTH_BASE_URL_PROPERTY, DEVICE_AUTH_BASE_URL) + path;
    }

    /**
     * Both statusCode 200 and errCode 0 must be in the JSON body, and missing fields default to
     * -1. For example {"statusCode":200} without errCode counts as failure.
     */
    private boolean isPlatformApiSuccess(JSONObject responseJson) {
        return responseJson != null
                && responseJson.optInt("statusCode", -1) == 200
                && responseJson.optInt("errCode", -1) == 0;
    }

    /**
     * Falls back to "Unknown error." when the object is null or errMsg is missing or empty.
     */
    private String getPlatformErrMsg(JSONObject responseJson) {
        if (responseJson == null) {
            return "Unknown error.";
        }
        String errMsg = responseJson.optString("errMsg", "");
        return TextUtils.isEmpty(errMsg) ? "Unknown error." : errMsg;
    }

    /**
     * Reports a result in the background and never feeds back into the authentication outcome. A
     * null ID or nonce only logs and sends nothing.
     */
    private void reportAuthResult(String androidId, String nonce, String access) {
        if (androidId == null || nonce == null) {
            Log.w("UsbDeviceController:CMCC_DEVICE", "androidId or nonce is null.");
        } else {
            try {
                JSONObject requestPara = new JSONObject();
                requestPara.put("phone_id", androidId);
                requestPara.put("nonce", nonce);
                requestPara.put("access", access);
                Log.d("UsbDeviceController:CMCC_DEVICE", "Update result to Acme server: " + requestPara.toString());
                String authResultUrl = deviceAuthUrl("/api/v1/app/auth-result");
                sendHttpPostRequestAsync(authResultUrl, requestPara.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("UsbDeviceController:CMCC_DEVICE", "Auth result error.", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful() && response.body() != null) {
                            Log.d("UsbDeviceController:CMCC_DEVICE", "Auth result ok: " + response.body().string());
                        } else {
                            Log.e("UsbDeviceController:CMCC_DEVICE", "Auth result error: " + response.code() + " - " + response.message());
                        }
                        response.close();
                    }
                });
            } catch (JSONException e) {
                Log.e("UsbDeviceController:CMCC_DEVICE", "request failed", e);
            }
        }
    }

    /**
     * Reads the secure "android_id" setting, which serves as phone_id in register and failure
     * reports.
     */
    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        return Settings.Secure.getString(mContext.getContentResolver(), "android_id");
    }

    /**
     * Lines are merged without separators and the span from the first '{' to the last '}' is kept.
     * For example "+R: {\"a\":", "1}" and "OK" merge to "+R: {\"a\":1}OK" and yield {"a":1}.
     * Returns null when no such pair exists.
     */
    private String extractJsonFromResponse(List<String> responseLines) {
        Log.d(TAG, "原始响应列表: " + responseLines);

        String concatenatedResponse = mergeResponseLines(responseLines);
        Log.d(TAG, "合并后的响应: " + concatenatedResponse);

        // 查找JSON起始和结束位置
        int start = concatenatedResponse.indexOf("{");
        int end = concatenatedResponse.lastIndexOf("}");

        if (start >= 0 && end > start) {
            String json = concatenatedResponse.substring(start, end + 1);
            Log.d(TAG, "GET JSON data : " + json);
            return json;
        }
        Log.e(TAG, "can not find json data, format error.");
        return null;
    }

    /**
     * Trims every line and drops null or blank ones before concatenating. A null or empty list
     * gives "".
     */
    private String mergeResponseLines(List<String> responseLines){
        if (responseLines != null && !responseLines.isEmpty()) {
            StringBuilder concatenatedResponse = new StringBuilder();
            for (String line : responseLines) {
                if (line != null && !line.trim().isEmpty()) {
                    concatenatedResponse.append(line.trim());
                }
            }
            return concatenatedResponse.toString();
        } else {
            return "";
        }
    }
}
