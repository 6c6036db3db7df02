/*
 * Provides a host-facing telephony API over a USB-attached modem as one process-wide singleton. It
 * starts and binds SerialUsbService, registers the host's TelephonyStatusListener on it, and hands
 * calls, SMS, SIM PIN/PUK, eSIM, signal, firmware and device-info requests to the controllers
 * behind it. initTelephonyService must run first: most public methods return -1001 or report an
 * error while isInitialized is false, and stopTelephonyService clears that flag again.
 * startDialpad runs static-permission, dynamic-permission and USB-access checks in that order.
 * When USB access is missing, the wanted screen is parked in pendingUsbUiTarget and opened later
 * from notifyUsbAccessPermissionResult. Results come back as integer codes or through callbacks,
 * and some of those callbacks run on background threads that this class starts.
 */
package com.cmcc.travelerdialer.api;

import app.store.room.SmsDao;
import app.store.room.SmsEntity;

import app.telephony.SdkUsageReporter;
import app.telephony.PhoneNumbers;
import app.telephony.UsbPermissionPrompt;

import app.modem.CommandResponseListener;
import app.modem.AtModemController;

import app.usb.ServiceBinder;
import app.stk.ui.SimUnlockController;
import app.esim.OperationListener;

import holder.SerialServiceHolder;

import app.esim.EsimLpaHandler;

import app.log.DebugLog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.cmcc.test.AtTestActivity;
import com.cmcc.test.SimLockTestActivity;
import com.cmcc.test.StkDecodeTestActivity;
import com.cmcc.travelerdialer.esim.EsimDownloadActivity;
import com.cmcc.travelerdialer.manager.DeviceCapability;
import com.cmcc.travelerdialer.manager.DialerLocaleManager;
import com.cmcc.travelerdialer.manager.FotaUpdateManager;
import com.cmcc.travelerdialer.manager.LocalBusinessStatusManager;
import com.cmcc.travelerdialer.manager.PermissionManager;
import com.cmcc.travelerdialer.manager.SMSController;
import com.cmcc.travelerdialer.manager.SignalStrengthReader;
import com.cmcc.travelerdialer.manager.UsbDeviceController;
import com.cmcc.travelerdialer.manager.UsbLifecycleCoordinator;
import com.cmcc.travelerdialer.room.AppDatabase;
import com.cmcc.travelerdialer.service.SerialUsbService;
import com.cmcc.travelerdialer.ui.CallSettingActivity;
import com.cmcc.travelerdialer.ui.InCallActivity;
import com.cmcc.travelerdialer.ui.MainCallActivity;
import com.cmcc.travelerdialer.ui.SmsListActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class CallApi {
    // region 常量定义
    private static final String TAG = "CallApi:EXAMPLE_DEVICE";
    /**
     * SharedPreferences file where queryUsbDeviceInfo keeps the last IMEI and IMSI read from the
     * device. A later query made while no device is attached can then still report them.
     */
    private static final String PREF_USB_INFO = "callapi_usb_info_cache";
    /**
     * The "uid" key stores the IMEI, because UsbDeviceInfo.uid is always a copy of imei.
     */
    private static final String KEY_CACHED_UID = "cached_uid";
    private static final String KEY_CACHED_IMSI = "cached_imsi";
    /**
     * Request code handed to PermissionManager by both requestAllPermissions and
     * requestDeniedPermissions. The host's onRequestPermissionsResult sees 100 for either request.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Screen to open once a USB permission result arrives. NONE means the permission prompt was
     * not raised by startDialpad or startSms.
     */
    private static final int PENDING_USB_UI_NONE = 0;
    private static final int PENDING_USB_UI_DIALPAD = 1;
    private static final int PENDING_USB_UI_SMS = 2;
    // endregion

    // region 成员变量
    private static CallApi instance;
    /**
     * Always the application context, taken in the constructor, so the static singleton never
     * holds on to an Activity.
     */
    private Context mContext;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and stopTelephonyService.
     * Some helpers fall back to SerialUsbService.instance while this is null.
     */
    private SerialUsbService mSerialUsbService;
    /**
     * Tracks whether unbindService may be called. stopTelephonyService only unbinds while this is
     * true.
     */
    private boolean isServiceBound = false;
    /**
     * Gate checked by almost every public method. initTelephonyService sets it before the service
     * binding finishes, and stopTelephonyService resets it.
     */
    private boolean isInitialized = false;
    private final PermissionManager permissionManager;
    /**
     * Written by ensureUsbDeviceAccessOrRequest and read then reset by
     * handleUsbAccessPermissionResult. A second blocked request made before the result arrives
     * replaces the first one.
     */
    private int pendingUsbUiTarget = PENDING_USB_UI_NONE;
    /**
     * Local business map kept with the pending dialpad target, so the dialpad opened after the
     * grant gets the same map the host passed.
     */
    private HashMap<String, Boolean> pendingUsbUiLocalBussList = null;
    /**
     * Elapsed-realtime deadline, in milliseconds, set after the SDK itself opens a screen on a
     * granted result. While it has not passed, a granted result with no pending target returns
     * true.
     */
    private long skipHostLaunchUntilElapsedRealtimeMs = 0L;

    /**
     * Host listener. It is read when each callback fires, not captured once, so a listener set by
     * a later init call takes effect for the SIM-state callback too.
     */
    private TelephonyStatusListener telephonyStatusListener;
    /**
     * Weak reference so that the Activity handed to init can be collected. When it is gone, the
     * dynamic-permission prompt is skipped.
     */
    private WeakReference<Activity> permissionRequestActivityRef;
    // endregion

    // region SIM卡PIN状态定义
    public static final int PIN_STATUS_READY = 1;
    /**
     * These values match the pinStatus codes documented on
     * TelephonyStatusListener.onPinStatusChange: 0 unknown, 1 ready, 2 PIN, 3 PUK, 4 no SIM.
     */
    public static final int PIN_STATUS_SIM_PIN = 2;
    public static final int PIN_STATUS_SIM_PUK = 3;
    public static final int PIN_STATUS_NO_SIM = 4;
    public static final int PIN_STATUS_UNKNOWN = 0;
    // endregion

    // region 服务连接处理
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on bind. It publishes the service both to this object and to SerialServiceHolder,
        // then wires the host listener into it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The IBinder returned by SerialUsbService is expected to be a ServiceBinder, and the
            // cast relies on that.
            ServiceBinder binder = (ServiceBinder) service;
            SerialUsbService serialService = binder.service;
            SerialServiceHolder.service = serialService;
            mSerialUsbService = serialService;
            isServiceBound = true;

            // Without a host listener, nothing is registered and no AT query is sent. Only the
            // service reference and the bound flag are updated.
            if (telephonyStatusListener != null) {
                // Locks the service object, the same lock that initTelephonyService and
                // stopTelephonyService take around telephonyListeners. The contains-then-add step
                // therefore cannot interleave with those methods.
                synchronized (serialService) {
                    // The contains check keeps a second bind, or a listener already added by init,
                    // from being registered twice. A duplicate would receive each event twice.
                    if (!serialService.telephonyListeners.contains(telephonyStatusListener)) {
                        serialService.telephonyListeners.add(telephonyStatusListener);
                        // 设备未就绪时，先通知一次不可用状态
                        final boolean usbReady = UsbDeviceController
                                .getInstance(serialService)
                                .isUsbReady();
                        // Sends an immediate STATE_SERVICE_INVALID when the USB device is not
                        // ready, so the host learns the link is down without waiting for a change
                        // event.
                        if (!usbReady) {
                            telephonyStatusListener.onServiceStatusChange(ApiConsts.ServiceStatus.STATE_SERVICE_INVALID);
                        }
                    }
                }
                // 同步PIN状态监听器
                attachPinStatusListener();
                // Sends the CIREG? command once after connecting and ignores its response text.
                AtModemController.getInstance(mContext).sendAt(new CommandResponseListener() {
                    @Override
                    public void onCommandResponse(String response) {
                        // doNothing
                    }
                }, "CIREG?",true);
            }
            Log.i(TAG, "SerialUsbService connected");
        }

        // Runs only when the system drops the connection, not on unbindService, so
        // stopTelephonyService removes the listener itself before unbinding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 清理监听器
            if (mSerialUsbService != null && telephonyStatusListener != null) {
                // Takes the same service lock as the add paths so that removal does not race with
                // a registration.
                synchronized (mSerialUsbService) {
                    mSerialUsbService.telephonyListeners.remove(telephonyStatusListener);
                }
            }
            mSerialUsbService = null;
            isServiceBound = false;
            Log.w(TAG, "SerialUsbService disconnected");
        }
    };
    // endregion

    // region 初始化和生命周期方法
    public static synchronized CallApi getInstance(Context context) {
        // Only the first caller's context is used. Later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new CallApi(context);
        }
        return instance;
    }

    /**
     * Hard-coded SDK version string. It needs no instance and no initialization.
     */
    public static String getSdkVersion() {
        return "1.0.7_13";
    }

    /**
     * Private constructor, reached only through getInstance. It prepares the database and FOTA
     * singletons before any API call can use them.
     */
    private CallApi(Context context) {
        mContext = context.getApplicationContext();
        permissionManager = new PermissionManager(mContext);
        // 启动时初始化数据库
        AppDatabase.getInstance(context);
        // 初始化 FOTA 管理器
        FotaUpdateManager.getInstance(mContext);
        // If the first getInstance call passes an Activity, FotaUpdateManager receives it as a UI
        // anchor. An application context skips this step.
        if (context instanceof Activity) {
            FotaUpdateManager.seedUiActivity((Activity) context);
        }
    }

    /**
     * 初始化电话服务
     * 
     * @param appId 应用ID，不能为空
     * @param appKey 应用密钥，不能为空
     * @param listener 电话状态监听器，可以为null
     * @return 1-成功，-1000：context为空, -1002：appId为空, -1003：appKey为空
     */
    public int initTelephonyService(String appId, String appKey,
            TelephonyStatusListener listener) {
        // Passes a null Activity, so no permission dialog is shown and no Activity reference is
        // stored for later prompts.
        return initTelephonyService(appId, appKey, null, listener);
    }

    public int initTelephonyService(String appId, String appKey, Activity permissionActivity,
            TelephonyStatusListener listener) {
        // mContext comes from getApplicationContext in the constructor, so -1000 appears only if
        // that call returned null.
        if (mContext == null) {
            Log.e(TAG, "Context not initialized, call CallApi.getInstance(context) first");
            return -1000;
        }
        // Both credentials only need to be non-empty. The checks run in order, so a null appId
        // with a null appKey returns -1002.
        if (TextUtils.isEmpty(appId)) {
            return -1002;
        }
        if (TextUtils.isEmpty(appKey)) {
            return -1003;
        }
        // Replaces any earlier listener reference. Callbacks that read this field afterwards reach
        // the new listener.
        this.telephonyStatusListener = listener;
        // 在任何分支之前，先挂上 SIM 状态回调
        attachPinStatusListener();
        if (permissionActivity != null) {
            // Only a non-null Activity replaces the stored reference. Calling init again without
            // an Activity keeps the earlier one.
            permissionRequestActivityRef = new WeakReference<>(permissionActivity);
        }

        // First init: start the service as a foreground service, then bind 300 ms later on the
        // main looper. Listener registration then happens in onServiceConnected. A call made right
        // after init may still see mSerialUsbService as null, for example sendSms returns -4002.
        if (mSerialUsbService == null) {
            Intent intent = new Intent(mContext, SerialUsbService.class);
            mContext.startForegroundService(intent);
            new Handler(Looper.getMainLooper()).postDelayed(() -> mContext.bindService(intent,
                    serviceConnection, Context.BIND_AUTO_CREATE), 300);
        } else {
            // Already bound: register the listener directly under the service lock, with the same
            // duplicate check and not-ready notice as onServiceConnected.
            synchronized (mSerialUsbService) {
                if (listener != null
                        && !mSerialUsbService.telephonyListeners.contains(listener)) {
                    mSerialUsbService.telephonyListeners.add(listener);
                    final boolean usbReady = UsbDeviceController
                            .getInstance(mSerialUsbService)
                            .isUsbReady();
                    if (!usbReady) {
                        listener.onServiceStatusChange(ApiConsts.ServiceStatus.STATE_SERVICE_INVALID);
                    }
                }
            }
            // Repeats the attach on this branch. It only overwrites controller.statusCallback, so
            // running it twice has no extra effect.
            attachPinStatusListener();
        }
        // Set whether or not the bind has completed. Later calls pass the -1001 gate immediately.
        isInitialized = true;
        // 初始化成功后立即推送一次角标，让宿主拿到当前未读/未接来电数量
        notifyBadgeCountChanged();
        // 调度 SDK 使用情况上报
        try { SdkUsageReporter.scheduleAfterInit(mContext); } catch (Throwable ignored) {}
        if (permissionActivity != null) {
            // The permission request result is ignored. init still returns 1 even if the request
            // could not start.
            requestAllPermissions(permissionActivity);
        }
        return 1;
    }

    /**
     * 同步电话状态监听器到SIM卡状态监听器
     */
    private void attachPinStatusListener() {
        // Sets the SIM state callback on the shared SimUnlockController and overwrites any
        // callback already there. If the controller does not exist yet, nothing is attached;
        // onServiceConnected and init attach again later.
        final SimUnlockController controller = SimUnlockController.getInstance();
        if (controller == null) {
            return;
        }
        controller.statusCallback = (simState, stateName) -> {
            // A null listener at callback time drops the event. Exceptions thrown by the host are
            // logged so they do not propagate back into the controller.
            if (telephonyStatusListener != null) {
                try {
                    telephonyStatusListener.onPinStatusChange(simState, stateName);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying pin status listener", e);
                }
            }
        };
    }
    // endregion

    // region 电话核心功能

    /**
     * 开始拨号
     * @return 1-成功，-1001：服务未初始化, -4007：权限不足, -3001：启动拨号界面失败
     * 说明：权限不足时返回 -4007，不启动 UI；请通过 requestAllPermissions 触发系统授权后再调用。
     */
    public int startDialpad() {
        // Same checks as the overload, without local business data.
        return startDialpad(null);
    }

    /**
     * 开始拨号（携带本地业务状态）
     * @param localBussList 本地业务状态表
     * @return 1-成功，-1001：服务未初始化, -4007：权限不足, -3001：启动拨号界面失败
     * 说明：权限不足时返回 -4007，不启动 UI；请通过 requestAllPermissions 触发系统授权后再调用。
     */
    public int startDialpad(HashMap<String, Boolean> localBussList) {
        // Checks run in a fixed order and each failure returns at once. The three -4007 cases
        // differ only in what they trigger: an overlay prompt, a dynamic-permission dialog, or a
        // USB access dialog.
        if (!isInitialized) {
            return -1001;
        }

        // When static permissions are missing, the overlay permission page is requested and no
        // further check runs.
        if (!ensureStaticUiPermissionsOrRequest()) {
            return -4007;
        }

        if (!checkTelephonyFeaturePermissionsGranted()) {
            // The dialog is shown only if init received an Activity that is still alive. Otherwise
            // the host just gets -4007.
            requestDynamicPermissionsIfPossible();
            return -4007;
        }

        // Records the dialpad and its map as the pending target. When the USB permission is
        // granted, handleUsbAccessPermissionResult opens the dialpad without another host call.
        if (!ensureUsbDeviceAccessOrRequest(PENDING_USB_UI_DIALPAD, localBussList)) {
            return -4007;
        }

        return launchDialpadUi(localBussList);
    }

    /**
     * 拨打电话
     * @param number 电话号码
     * @return 1-成功，-1001：服务未初始化, -2001：电话号码为空, -4007：权限不足, -4008：通话能力未认证, -4009：当前已有通话, -3002：拨号失败
     * 说明：权限不足时返回 -4007，不执行拨号；请通过 requestAllPermissions 触发系统授权后再调用。
     */
    public int startCall(String number) {
        // Permission checks come before the number check, so missing permissions return -4007 even
        // for an empty number.
        if (!isInitialized) {
            return -1001;
        }
        if (!ensureStaticUiPermissionsOrRequest()) {
            return -4007;
        }
        if (!checkTelephonyFeaturePermissionsGranted()) {
            requestDynamicPermissionsIfPossible();
            return -4007;
        }
        if (TextUtils.isEmpty(number)) {
            return -2001;
        }
        // Returns -4008 only when the device controller requires capability authentication and the
        // CALLING capability is not authenticated.
        if (!isCallingCapabilityAuthenticated()) {
            return -4008;
        }
        // Reads the static running-service instance instead of the bound reference, so an ongoing
        // call is detected even before this CallApi has bound. With no running service, the call
        // goes ahead.
        SerialUsbService runningService = SerialUsbService.instance;
        if (runningService != null
                && runningService.callStateManager != null
                && runningService.callStateManager.isActiveCallState()) {
            return -4009;
        }

        try {
            // Keeps only digits and one '+' that appears before any kept character. For example
            // "+12 (34) 5-6" gives "+123456" and "1+2" gives "12".
            String sanitizedNumber = number;
            if (!TextUtils.isEmpty(number)) {
                // 仅保留数字，以及号码开头的一个 '+'
                StringBuilder builder = new StringBuilder();
                boolean plusAppended = false;
                for (int i = 0; i < number.length(); i++) {
                    char c = number.charAt(i);
                    if (c == '+' && !plusAppended && builder.length() == 0) {
                        builder.append('+');
                        plusAppended = true;
                    } else if (Character.isDigit(c)) {
                        builder.append(c);
                    }
                }
                sanitizedNumber = builder.toString();
            }
            // Input with no digits and no leading plus, such as "()-", becomes empty and returns
            // -2001 instead of starting the call screen.
            if (TextUtils.isEmpty(sanitizedNumber)) {
                return -2001;
            }

            // InCallActivity receives the cleaned number. extra_should_auto_dial=true makes the
            // screen dial on its own. NEW_TASK is needed because mContext is not an Activity.
            Intent intent = new Intent(mContext, InCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("phoneNumber", sanitizedNumber);
            intent.putExtra("call_status", "call");
            intent.putExtra("call_type", "1");
            intent.putExtra("extra_should_auto_dial", true);
            mContext.startActivity(intent);
            return 1;
        } catch (Exception e) {
            // Any failure while building or starting the intent is reported as -3002. The
            // capability and busy checks above return earlier.
            ErrorLogUtils.logError(e, new StringBuilder("startCall error: "), TAG);
            return -3002; // 拨号失败
        }
    }

    /**
     * 启动短信界面
     * @return 1-成功，-1001：服务未初始化, -4007：权限不足, -3003：启动短信界面失败
     * 说明：权限不足时返回 -4007，不启动 UI；请通过 requestAllPermissions 触发系统授权后再调用。
     */
    public int startSms() {
        // Unlike startDialpad and startCall, this entry point does not check static or dynamic
        // permissions. It only gates on USB access.
        if (!isInitialized) {
            return -1001;
        }

        // Parks the SMS screen as the pending target. No local business map is passed.
        if (!ensureUsbDeviceAccessOrRequest(PENDING_USB_UI_SMS, null)) {
            return -4007;
        }

        return launchSmsUi();
    }

    /**
     * Shared by startSms and the USB-permission result path. A failed startActivity becomes -3003.
     */
    private int launchSmsUi() {
        try {
            Intent intent = new Intent(mContext, SmsListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return 1;
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("startSms error: "), TAG);
            return -3003; // 打开短信界面失败
        }
    }

    /**
     * 发送短信
     * @param number 接收方手机号码
     * @param content 短信内容
     * @return 1-成功，-1001：服务未初始化, -2001：收件人号码为空, -2002：短信内容为空, -4002：USB服务未初始化, -3004：发送失败
     */
    public int sendSms(String number, String content) {
        // Validation order decides the code: not initialized, then empty number, then empty
        // content.
        if (!isInitialized) {
            return -1001;// 服务未初始化，需要先调用 initTelephonyService()
        }
        if (TextUtils.isEmpty(number)) {
            return -2001; // 收件人号码为空
        }
        if (TextUtils.isEmpty(content)) {
            return -2002; // 短信内容为空
        }
        try {
            // Only the bound reference is checked, not SerialUsbService.instance. Before
            // onServiceConnected this returns -4002 even if the service is running.
            if (mSerialUsbService != null) {
                try {
                    // The normalized number is used both to send and to store the row, so the
                    // saved history matches what was sent.
                    String normalizedNumber = PhoneNumbers.normalizePhoneNumber(number);

                    // 创建短信对象（出站消息）
                    SmsEntity sms = new SmsEntity(
                            normalizedNumber,    // address
                            false,               // isIncoming = false
                            content,             // body
                            1,                   // type
                            -1,                  // threadId
                            "",                  // serviceCenterNumber
                            System.currentTimeMillis() // timestamp
                    );

                    // 在后台线程执行：1. 通过 SMSController 发送；2. 缓存到数据库
                    final SmsDao smsDao = AppDatabase.getInstance(mContext).smsDao();
                    // Sending and the database insert run in order on a new thread. The row is
                    // inserted after sendSms returns, whatever its result, and is skipped only if
                    // sendSms throws.
                    new Thread(() -> {
                        SMSController smsController = SMSController
                                .getInstance(mContext);

                        smsController.sendSms(normalizedNumber, content,false,null);
                        smsDao.insertSms(sms);
                    }).start();

                    // 1 means the background thread was started. Whether the message was delivered
                    // is not reported here.
                    return 1;
                } catch (Exception e) {
                    Log.e(TAG, "sendSms error: " + e.getMessage());
                    return -3004; // 发送失败
                }            
            }
            return -4002; // USB服务未初始化，需要先启动USB服务
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("sendSms error: "), TAG);
            return -3004; // 发送失败
        }
    }

    /**
     * Opens the dialpad for both startDialpad and the deferred USB-grant path. The map is stored
     * in LocalBusinessStatusManager when non-null and is always passed to putToIntent.
     */
    private int launchDialpadUi(HashMap<String, Boolean> localBussList) {
        try {
            if (localBussList != null) {
                LocalBusinessStatusManager.getInstance(mContext).putAll(localBussList);
            }
            Intent intent = new Intent(mContext, MainCallActivity.class);
            LocalBusinessStatusManager.putToIntent(intent, localBussList);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return 1;
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("startDialpad error: "), TAG);
            return -3001; // 内部接口错误
        }
    }
    // endregion

    // region PIN状态查询

    /**
     * 查询SIM卡状态（通用方法）
     */
    public interface SimStatusCallback {
        /**
         * Receives the normalized CPIN status string, such as "READY", "SIM PIN", "SIM PUK", "NO
         * SIM" or raw text. isPinLocked is true only for the PIN and PUK states.
         */
        void onSimStatus(String simStatus,boolean isPinLocked);
    }

    /**
     * SIM锁定功能回调接口
     */
    public interface SimLockStatusCallback {
        /**
         * SIM锁定状态查询结果回调
         * @param status SIM锁定状态字符串 "ENABLED"或"DISABLED"
         * @param isLocked true表示锁定，false表示解锁
         */
        void onSimLockStatus(String status, boolean isLocked);
        
        /**
         * SIM锁定状态查询错误回调
         * @param errorMessage 错误信息
         */
        void onSimLockStatusError(String errorMessage);
    }

    /**
     * 通用命令结果回调接口
     */
    public interface CommandCallback {
        /**
         * 命令执行结果回调
         * @param result 执行结果字符串
         * @param isSuccess true表示成功，false表示失败
         */
        void onCommandResult(String result, boolean isSuccess);
    }

    /**
     * 查询SIM锁定状态
     * @param callback SIM锁定状态查询回调
     */
    public void getSimLockStatus(final SimLockStatusCallback callback) {
        // Returns without invoking the callback when not initialized, when the callback is null,
        // or when the controller is missing. Callers can therefore see no result at all in those
        // cases.
        if (!isInitialized) {
            Log.e(TAG, "Service not initialized");
            return;
        }
        
        if (callback == null) {
            Log.e(TAG, "Callback is null");
            return;
        }
        
        try {
            SimUnlockController controller = SimUnlockController.getInstance();
            if (controller != null) {
                int simState = controller.simState;
                // The lock query is sent only when the SIM is READY. Otherwise the error text is
                // "SIM_STATUS_INVALID:" followed by the controller's state name.
                if (simState != SimUnlockController.SIM_STATE_READY) {
                    callback.onSimLockStatusError("SIM_STATUS_INVALID:" + controller.simStateName);
                    return;
                }
                controller.queryLockStatus(new CommandResponseListener() {
                    @Override
                    public void onCommandResponse(String response) {
                        Log.d(TAG, "getSimLockStatus result: " + response);
                        
                        // Only the exact strings ENABLED and DISABLED count as success. Any other
                        // response text is passed through unchanged as the error message.
                        if (response.equals("ENABLED") || response.equals("DISABLED")) {
                            // 查询成功
                            boolean isLocked = "ENABLED".equals(response);
                            callback.onSimLockStatus(response, isLocked);
                        } else {
                            // 其他情况，表示查询SIM锁定状态失败
                            callback.onSimLockStatusError(response);
                        }
                    }
                });
            } else {
                Log.e(TAG, "SimPinController not available");
            }
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("getSimLockStatus error: "), TAG);
        }
    }

    // 查询SIM卡状态
    public void getSimStatus(final SimStatusCallback callback) {
        // Same silent-return rules as getSimLockStatus: uninitialized, null callback and missing
        // controller all end without a callback.
        if (!isInitialized) {
            Log.e(TAG, "Service not initialized");
            return;
        }
        
        if (callback == null) {
            Log.e(TAG, "Callback is null");
            return;
        }
        
        try {
            SimUnlockController controller = SimUnlockController.getInstance();
            if (controller != null) {
                controller.checkCpinStatus(new CommandResponseListener() {
                    @Override
                    public void onCommandResponse(String response) {
                        DebugLog.log("getSimCardStatus result: ", response, TAG);
                        // Normalizes the raw CPIN reply. For example "+CPIN: SIM PIN" becomes "SIM
                        // PIN", which isPinLocked reports as locked.
                        String simStatus = parseSimStatusFromResponse(response);
                        boolean isPinLocked = isPinLocked(simStatus);
                        callback.onSimStatus(simStatus,isPinLocked);
                    }
                }, 3);
            } else {
                Log.e(TAG, "SimPinController not available");
            }
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("getSimPinStatus error: "), TAG);
        }
    }
    // endregion

    // region 角标数量
    // 本地获取未接来电数
    public int getMissedCallCount() {
        // Synchronous database query on the caller's thread. Any exception yields 0, so 0 also
        // stands for a failed read.
        try {
            return AppDatabase.getInstance(mContext).callRecentsDao().countMissedCalls();
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("getMissedCallCount error: "), TAG);
            return 0;
        }
    }

    // 本地获取未读信息数
    public int getUnreadSmsCount() {
        // Same rule as the missed-call count: synchronous query, and 0 on failure.
        try {
            return AppDatabase.getInstance(mContext).smsDao().countUnreadReceived();
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("getUnreadSmsCount error: "), TAG);
            return 0;
        }
    }

    // 在后台线程推送未读信息数与未接来电数
    public void notifyBadgeCountChanged() {
        // Without a listener no thread is started and no counts are read.
        if(telephonyStatusListener == null) {
            return;
        }

        // Counts are read and the listener is called on a new background thread, not the main
        // thread. Hosts must switch threads themselves before touching UI.
        new Thread(() -> {
            int missed = 0;
            int unread = 0;

            try {
                // Both getters already catch their own exceptions and return 0, so this outer
                // catch does not normally fire.
                missed = getMissedCallCount();
                unread = getUnreadSmsCount();
            } catch (Exception e) {
                ErrorLogUtils.logError(e, new StringBuilder("notifyBadgeCountChanged error: "), TAG);
            }

            try {
                telephonyStatusListener.onBadgeCountChanged(missed, unread);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying badge count listener in CallApi", e);
            }
        }).start();
    }
    // endregion

    // region eSIM
    /**
     * 下载并安装eSIM Profile
     * @param activationCode 激活码
     * @param confirmationCode 确认码（可为空）
     * @param listener 操作结果监听器
     * @return 1-成功启动，<0-错误码
     */
    public int downloadAndInstallEsimProfile(String activationCode, String confirmationCode, 
                                           OperationListener listener) {
        // The activation and confirmation codes are passed on unchecked. Only the initialization
        // gate applies.
        if (!isInitialized) {
            return -1001;
        }

        try {
            Context context = mContext;
            EsimLpaHandler handler;
            // Creates the shared handler lazily under a class lock. deleteProfile and
            // processProfile use the same pattern, so whichever runs first creates the handler
            // with the application context.
            synchronized (EsimLpaHandler.class) {
                if (EsimLpaHandler.instance == null) {
                    EsimLpaHandler.instance = new EsimLpaHandler(context);
                }
                handler = EsimLpaHandler.instance;
            }
            // 通过外部交互接口处理eSIM下载
            handler.startExternalInteraction(activationCode, confirmationCode, listener);
            // 1 means the operation was started. Its outcome arrives through the listener.
            return 1;
        } catch (Exception e) {
            // A failure before the start is reported twice: to the listener with code 1000, and to
            // the caller as -4004.
            if (listener != null) {
                listener.onFailure("eSIM操作失败: " + e.getMessage(), 1000, "eSIM操作失败: " + e.getMessage());
            }
            ErrorLogUtils.logError(e, new StringBuilder("eSIM操作失败: "), TAG);
            return -4004;
        }
    }

    /**
     * 删除eSIM
     * @param iccid ICCID
     * @param eid EID
     * @param listener 操作结果监听器
     * @return 1-成功启动，<0-错误码
     */
    public int deleteProfile(String iccid, String eid, 
                           OperationListener listener) {
        if (!isInitialized) {
            return -1001;
        }
        // ICCID is checked before EID, so an empty ICCID returns -4005 even when the EID is empty
        // too.
        if (TextUtils.isEmpty(iccid)) {
            return -4005;
        }
        if (TextUtils.isEmpty(eid)) {
            return -4006;
        }

        try {
            Context context = mContext;
            EsimLpaHandler handler;
            synchronized (EsimLpaHandler.class) {
                if (EsimLpaHandler.instance == null) {
                    EsimLpaHandler.instance = new EsimLpaHandler(context);
                }
                handler = EsimLpaHandler.instance;
            }
            // 使用EsimLpaHandler进行删除操作
            handler.deleteProfile(iccid, eid, listener);
            return 1;
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("删除eSIM Profile失败: "), TAG);
            return -4004;
        }
    }

    /**
     * 启用或禁用eSIM
     * @param iccid ICCID
     * @param eid EID
     * @param isEnable 启用或禁用
     * @param listener 操作结果监听器
     * @return 1-成功启动，<0-错误码
     */
    public int processProfile(String iccid, boolean isEnable, String eid,
                           OperationListener listener) {
        // The parameter order is iccid, isEnable, eid, so callers must not follow the Javadoc
        // order.
        if (!isInitialized) {
            return -1001;
        }
        if (TextUtils.isEmpty(iccid)) {
            return -4005;
        }
        if (TextUtils.isEmpty(eid)) {
            return -4006;
        }

        try {
            Context context = mContext;
            EsimLpaHandler handler;
            synchronized (EsimLpaHandler.class) {
                if (EsimLpaHandler.instance == null) {
                    EsimLpaHandler.instance = new EsimLpaHandler(context);
                }
                handler = EsimLpaHandler.instance;
            }
            // 使用EsimLpaHandler进行启用/禁用操作
            handler.startExternalPost(iccid, isEnable,eid, listener);
            return 1;
        } catch (Exception e) {
            if (listener != null) {
                // Listener error code 1001 marks a failed enable and 1002 a failed disable. The
                // caller still receives -4004 for both.
                int errorCode = isEnable ? 1001 : 1002;

                listener.onFailure("eSIM Profile操作失败: " + e.getMessage(), errorCode,
                    "激活或去激活失败");
                }
            ErrorLogUtils.logError(e, new StringBuilder("eSIM Profile操作失败: "), TAG);
            return -4004;
        }
    }
    // endregion

    // 获取剩余PIN尝试次数
    public interface RetryCountCallback {
        /**
         * Each value is a remaining-attempt count. -1 for both means the query could not run.
         */
        void onResult(int pinRetries, int pukRetries);
    }

    /**
     * 查询剩余 PIN/PUK 尝试次数，失败时回调 (-1, -1)
     * @param callback 结果回调
     */
    public void getSimRetryCount(final RetryCountCallback callback) {
        // A non-null callback is always answered: with the controller's counts, or with (-1, -1)
        // when uninitialized, when the controller is missing, or when an exception is thrown.
        if (!isInitialized) {
            Log.e(TAG, "Service not initialized");
            if (callback != null) {
                callback.onResult(-1, -1);
            }
            return;
        }
        try {
            SimUnlockController controller = SimUnlockController.getInstance();
            if (controller != null) {
                controller.queryRetryCounts((pinRetryCount, pukRetryCount) -> {
                    if (callback != null) {
                        callback.onResult(pinRetryCount, pukRetryCount);
                    }
                });
                return;
            }
            if (callback != null) {
                callback.onResult(-1, -1);
            }
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("getSimRetryCount error: "), TAG);
            if (callback != null) {
                callback.onResult(-1, -1);
            }
        }
    }

    /**
     * 服务开关接口
     * 关闭电话服务
     * @return 1-成功，-1001：服务未初始化, -4001：服务关闭失败
     */
    public int stopTelephonyService() {
        // Removes the listener from the service's list, unbinds and drops the reference. The
        // started service keeps running. Calls that check isInitialized return -1001 until
        // init runs again.
        if (!isInitialized) {
            return -1001; // 未初始化
        }
        try {
            if (mSerialUsbService != null) {
                if (telephonyStatusListener != null) {
                    // Uses the same service lock as the add paths. It must run before unbinding,
                    // because unbinding does not trigger onServiceDisconnected.
                    synchronized (mSerialUsbService) {
                        mSerialUsbService.telephonyListeners.remove(telephonyStatusListener);
                    }
                }
                // Unbinds only while the flag says bound, which avoids an unbind when the
                // connection was already dropped.
                if (isServiceBound) {
                    mContext.unbindService(serviceConnection);
                    isServiceBound = false;
                }
                mSerialUsbService = null;
            }
            // Reset even if no service was bound, so a stop that follows an init still waiting to
            // bind also returns the API to the uninitialized state.
            isInitialized = false;
            return 1;
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("stopTelephonyService error: "), TAG);
            return -4001; // 服务关闭失败
        }
    }

    /**
     * Launches the call settings screen after the init gate only. A launch failure maps to -3001.
     */
    public int startCallSetting() {
        if (!isInitialized) {
            return -1001; // 未初始化
        }

        try {
            Intent intent = new Intent(mContext, CallSettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return 1;
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("start CallSetting error: "), TAG);
            return -3001;
        }
    }

    /**
     * 启用或禁用SIM PIN锁定
     * @param enable true表示启用，false表示禁用
     * @param pin PIN码
     * @param callback 结果回调
     */
    public void enableSimLock(final boolean enable, String pin, CommandCallback callback) {
        // The PIN is validated before the callback null check, so an empty PIN with a null
        // callback just returns.
        if (!isInitialized) {
            Log.e(TAG, "Service not initialized");
            return;
        }
        
        if (pin == null || pin.trim().isEmpty()) {
            Log.e(TAG, "PIN is null or empty");
            if (callback != null) {
                callback.onCommandResult("PIN_REQUIRED", false);
            }
            return;
        }
        
        if (callback == null) {
            Log.e(TAG, "Callback is null");
            return;
        }
        
        try {
            SimUnlockController controller = SimUnlockController.getInstance();
            if (controller != null) {
                controller.setSimLock(new CommandResponseListener() {
                    @Override
                    public void onCommandResponse(String response) {
                        DebugLog.log("enableSimLock result: ", response, TAG);
                        
                        // Success means the response contains "OK" anywhere. For example "OK"
                        // gives true, while "ERROR" or null gives false.
                        boolean isSuccess = response != null && response.contains("OK");
                        callback.onCommandResult(response, isSuccess);
                    }
                }, pin, enable);
            } else {
                Log.e(TAG, "SimPinController not available");
                // Unlike getSimLockStatus, a missing controller is reported through the callback
                // here.
                callback.onCommandResult("CONTROLLER_NOT_AVAILABLE", false);
            }
        } catch (Exception e) {
            Log.e(TAG, "enableSimLock error: " + e.getMessage());
            callback.onCommandResult("ERROR: " + e.getMessage(), false);
        }
    }

    /**
     * 验证SIM卡PIN码，失败时附带剩余PIN尝试次数
     * @param pin PIN码
     * @param callback 结果回调
     */
    public void unlockSimPin(String pin, final UnlockSimPinCallback callback) {
        // Every failure path calls the callback with -1 as retry count. Only a failed PIN entry
        // reports the real remaining count.
        if (!isInitialized) {
            if (callback != null) {
                callback.onResult(false, "NOT_INITIALIZED", -1);
            }
            return;
        }

        if (pin == null || pin.trim().isEmpty()) {
            if (callback != null) {
                callback.onResult(false, "PIN_REQUIRED", -1);
            }
            return;
        }

        SimUnlockController controller = SimUnlockController.getInstance();
        if (controller == null) {
            if (callback != null) {
                callback.onResult(false, "CONTROLLER_NOT_AVAILABLE", -1);
            }
            return;
        }
        // The PIN is sent only in SIM_STATE_LOCKED. Any other state returns "PIN_STATUS_INVALID:"
        // plus the state name without touching the SIM.
        if (controller.simState != SimUnlockController.SIM_STATE_LOCKED) {
            if (callback != null) {
                callback.onResult(false, "PIN_STATUS_INVALID:" + controller.simStateName, -1);
            }
            return;
        }
        // Installs a one-shot result handler on the shared controller, replacing any previous one.
        // It clears itself after the first result, so later PIN results do not reach this caller.
        controller.pinCallback = (success, result) -> {
            if (success) {
                if (callback != null) {
                    callback.onResult(true, result, -1);
                }
            } else {
                // On failure the remaining PIN count is queried before the host hears back, so the
                // host gets the failure text with, for example, 2 attempts left.
                queryPinRetryCountOnce((pinRetryCount, pukRetryCount) -> {
                    if (callback != null) {
                        callback.onResult(false, result, pinRetryCount);
                    }
                });
            }
            // Runs right after the success call or after starting the retry query. It does not
            // wait for the retry answer.
            controller.pinCallback = null;
        };
        // The handler is installed before the unlock command is sent, so a fast result cannot
        // arrive with no handler set.
        controller.unlockWithPin(pin);
    }

    /**
     * 验证SIM卡PUK码
     * @param puk PUK码
     * @param newPin 新PIN码
     * @param callback 结果回调
     */
    public void unlockSimPuk(String puk, String newPin, final CommandCallback callback) {
        if (!isInitialized) {
            Log.e(TAG, "Service not initialized");
            if (callback != null) {
                callback.onCommandResult("NOT_INITIALIZED", false);
            }
            return;
        }
        
        // Both the PUK and the new PIN must be non-blank. One combined "INVALID_PARAMS" covers
        // either one missing.
        if (puk == null || puk.trim().isEmpty() || newPin == null || newPin.trim().isEmpty()) {
            if (callback != null) {
                callback.onCommandResult("INVALID_PARAMS", false);
            }
            return;
        }
        
        try {
            SimUnlockController controller = SimUnlockController.getInstance();
            if (controller == null) {
                if (callback != null) {
                    callback.onCommandResult("CONTROLLER_NOT_AVAILABLE", false);
                }
                return;
            }
            // The unlock is sent only in SIM_STATE_PUK. Any other state returns
            // "PUK_STATUS_INVALID:" plus the state name.
            if (controller.simState != SimUnlockController.SIM_STATE_PUK) {
                if (callback != null) {
                    callback.onCommandResult("PUK_STATUS_INVALID:" + controller.simStateName, false);
                }
                return;
            }
            // One-shot PUK handler. invokeCommandCallbackAndClear forwards the result and then
            // clears controller.pukCallback.
            controller.pukCallback = (success, result) -> invokeCommandCallbackAndClear(callback, controller, success, result);
            controller.unlockWithPuk(puk, newPin);
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("unlockSimPuk error: "), TAG);
            if (callback != null) {
                callback.onCommandResult("ERROR: " + e.getMessage(), false);
            }
        }
    }

    /**
     * 检查USB设备是否已准备就绪
     * 
     * @return true 如果usb设备已就绪，false 否则
     */
    public boolean isUsbDeviceReady() {
        // Reads the controller directly with no initialization check, so it works before init and
        // after stop.
        return UsbDeviceController.getInstance(mContext).isUsbReady();
    }

    public UsbDeviceController.UsbDeviceState getUsbDeviceState() {
        return UsbDeviceController.getInstance(mContext).getDeviceState();
    }

    // region 权限管理

    /**
     * 检查所有必要的动态权限是否已授予
     * 
     * @return true 如果所有关键权限都已授予，false 如果有任何权限未授予
     */
    public boolean checkAllPermissionsGranted() {
        // Despite its name, this checks only the dynamic permissions. Static ones are reported by
        // checkStaticPermissionsGranted.
        return checkTelephonyFeaturePermissionsGranted();
    }

    public boolean checkStaticPermissionsGranted() {
        return permissionManager.hasAllStaticPermissions();
    }

    /**
     * 请求所有必要的动态权限
     * 
     * <p>调用此方法后，系统会显示权限申请对话框，用户可以选择允许或拒绝。
     * 应该在 Activity 的 onRequestPermissionsResult() 方法中处理权限申请结果。</p>
     * 
     * @param activity 用于请求权限的 Activity 实例
     * @return 1-权限申请已启动，-1000：activity为空, -4003：权限检查失败
     */
    public int requestAllPermissions(Activity activity) {
        // Any negative value from PermissionManager becomes -4003. Every other value, including 0,
        // becomes 1.
        if (activity == null) {
            return -1000;
        }

        int result;
        try {
            result = permissionManager.requestAllDynamicPermissions(activity, PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("requestAllPermissions error: "), TAG);
            return -4003;
        }
        return result < 0 ? -4003 : 1;
    }


    /** 让 SDK 自动拉起权限页 */
    public void requestStaticPermissionsIfNeeded() {
        // Asks PermissionManager to open the overlay permission page when needed. It has no gate
        // and returns nothing.
        permissionManager.requestOverlayPermissionIfNeeded();
    }

    /**
     * Shows the denied-permission dialog only through the Activity stored at init. If none was
     * stored or it has been collected, nothing is shown.
     */
    private void requestDynamicPermissionsIfPossible() {
        Activity activity = permissionRequestActivityRef != null
                ? permissionRequestActivityRef.get()
                : null;
        if (activity != null) {
            requestDeniedPermissions(activity);
        }
    }

    /**
     * The overlay request is a side effect of a failed check. The caller still gets false and must
     * retry after the user returns.
     */
    private boolean ensureStaticUiPermissionsOrRequest() {
        if (hasStaticUiPermissions()) {
            return true;
        }
        permissionManager.requestOverlayPermissionIfNeeded();
        return false;
    }

    /**
     * Returns true when no USB device can be found, so screens open without a device. Only a
     * present device without permission blocks and records the pending screen.
     */
    private boolean ensureUsbDeviceAccessOrRequest(
            int pendingUsbUiTarget,
            HashMap<String, Boolean> localBussList
    ) {
        UsbDevice device = findUsbDeviceForAccessCheck();
        if (device == null) {
            return true;
        }

        // A null controller falls through to the permission request, just like an explicit
        // permission refusal.
        UsbDeviceController deviceController =
                UsbDeviceController.getInstance(mContext);
        if (deviceController != null
                && deviceController.checkUsbPermission(device)) {
            return true;
        }

        this.pendingUsbUiTarget = pendingUsbUiTarget;
        this.pendingUsbUiLocalBussList = localBussList;
        requestUsbAccessPermissionInternal(device);
        return false;
    }

    private boolean hasStaticUiPermissions() {
        return permissionManager.hasAllStaticPermissions();
    }

    /**
     * Blocks a call only when the controller requires capability authentication and CALLING is not
     * authenticated. A null controller or no requirement means the call is allowed.
     */
    private boolean isCallingCapabilityAuthenticated() {
        if (mContext == null) {
            return false;
        }
        UsbDeviceController deviceController =
                UsbDeviceController.getInstance(mContext);
        return deviceController == null
                || !deviceController.requiresCapabilityAuthentication()
                || deviceController.isCapabilityAuthenticated(
                        DeviceCapability.CALLING
                );
    }

    private boolean checkTelephonyFeaturePermissionsGranted() {
        return permissionManager.hasAllDynamicPermissions();
    }

    /**
     * 获取已拒绝的权限名称列表
     * 
     * <p>此方法返回当前未授予的权限名称列表，用于在权限申请结果回调中了解哪些权限被拒绝。</p>
     * 
     * @return 已拒绝的权限名称数组
     */
    public String[] getDeniedPermissionDisplayNames() {
        return permissionManager.getDeniedDynamicPermissionDisplayNames();
    }

    public String[] getDeniedStaticPermissionDisplayNames() {
        return permissionManager.getDeniedStaticPermissionDisplayNames();
    }

    /**
     * 重新请求被拒绝的权限
     * 
     * <p><b>使用场景：</b></p>
     * <ul>
     *   <li>用户首次拒绝权限后再次请求</li>
     * </ul>
     * 
     * @param activity 用于请求权限的 Activity 实例
     * @return 1-权限申请已启动，-1000：activity为空, -4003：权限检查失败
     */
    public int requestDeniedPermissions(Activity activity) {
        // Same code mapping as requestAllPermissions, but only the dynamic permissions not yet
        // granted are requested.
        if (activity == null) {
            return -1000;
        }

        int result;
        try {
            result = permissionManager.requestDeniedDynamicPermissions(activity, PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("requestDeniedPermissions error: "), TAG);
            return -4003;
        }
        return result < 0 ? -4003 : 1;
    }

    // endregion

    // region Telephony监听事件定义
    public interface TelephonyStatusListener {

        /**
        * 服务状态变化事件（与USB服务链路相关：-1=不可用）
        * @param status 状态值
        */
        void onServiceStatusChange(int status);

        /**
        * 短信接收事件
        * @param number 发送方号码
        * @param content 短信内容
        */
        void onNewSMSMessage(String number, String content);



        /**
         * PIN码状态变化事件，用于查询SIM卡PIN码状态
         * 
         * <p><b>状态码说明：</b></p>
         * <ul>
         *   <li>0 - 未知状态：无法正确获取SIM卡状态</li>
         *   <li>1 - 准备就绪：SIM卡已就绪，PIN码已输入，可以使用SIM卡功能</li>
         *   <li>2 - SIM PIN锁定：SIM卡已锁定，需要输入PIN码解锁</li>
         *   <li>3 - SIM PUK锁定：PIN码输入错误次数过多，需要输入PUK码解锁</li>
         *   <li>4 - 无SIM卡：检测不到SIM卡</li>
         * </ul>
         * 
         * @param pinStatus PIN码状态码（0-未知，1-准备就绪，2-SIM PIN锁定，3-SIM PUK锁定，4-无SIM）
         * @param statusString 状态描述字符串（如"READY", "SIM PIN", "SIM PUK", "NO SIM"等）
         */
        void onPinStatusChange(int pinStatus, String statusString);


        /**
         * 事件通知
         * @param status 事件内容
         */
        void onEventAction(String status);

        /**
         * 通话状态变化事件
         * @param stateCode 通话状态码
         */
        void onCallStateChange(int stateCode);

        /**
         * 角标数字变化
         * @param missedCallsCount 未接来电数量
         * @param unreadMessagesCount 未读短信数量
         */
        void onBadgeCountChanged(int missedCallsCount, int unreadMessagesCount);
    }
    // endregion

    // region 内部辅助方法
    // 辅助方法：解析SIM卡状态
    private String parseSimStatusFromResponse(String response) {
        // Matches case-insensitively, with READY tested first. For example "+cpin: ready" gives
        // "READY", and unrecognized text is returned in its original case.
        if (response == null || response.trim().isEmpty()) {
            return "UNKNOWN";
        }
        
        String upperResponse = response.toUpperCase();
        if (upperResponse.contains("READY")) {
            return "READY";
        } else if (upperResponse.contains("SIM PIN")) {
            return "SIM PIN";
        } else if (upperResponse.contains("SIM PUK")) {
            return "SIM PUK";
        } else if (upperResponse.contains("NO SIM") || upperResponse.contains("SIM NOT INSERTED")) {
            return "NO SIM";
        } else {
            return response; // 返回原始响应
        }
    }
    
    // 辅助方法：判断PIN码是否锁定
    private boolean isPinLocked(String simStatus) {
        // Only the normalized PIN and PUK strings count as locked. "NO SIM" and raw text do not.
        return "SIM PIN".equals(simStatus)
                || "SIM PUK".equals(simStatus);
    }
    public interface UnlockSimPinCallback {
        /**
         * 验证结果回调
         * @param isSuccess 是否验证成功（true表示PIN验证通过）
         * @param resultInfo 结果信息（成功/失败的具体描述或错误详情）
         * @param pinRetriesRemaining 剩余PIN尝试次数，未知时为 -1
         */
        void onResult(boolean isSuccess, String resultInfo, int pinRetriesRemaining);
    }

    /**
     * Same retry-count lookup as getSimRetryCount but without the initialization gate.
     * unlockSimPin uses it after a failed attempt.
     */
    private void queryPinRetryCountOnce(final RetryCountCallback callback) {
        SimUnlockController controller = SimUnlockController.getInstance();
        if (controller == null) {
            if (callback != null) {
                callback.onResult(-1, -1);
            }
            return;
        }
        controller.queryRetryCounts((pinRetryCount, pukRetryCount) -> {
            if (callback != null) {
                callback.onResult(pinRetryCount, pukRetryCount);
            }
        });
    }

    /**
     * The clear must follow the delivery, so that a PUK result arriving later does not go to a
     * callback that was already answered.
     */
    private static void invokeCommandCallbackAndClear(
            CommandCallback callback,
            SimUnlockController controller,
            boolean isSuccess,
            String result
    ) {
        if (callback != null) {
            callback.onCommandResult(result, isSuccess);
        }
        controller.pukCallback = null;
    }
    // endregion

    public int startTestActivity(String type) {
        // Accepts only the exact lowercase types "at", "simlock" and "stkdecode". A null type, an
        // unknown type and a launch failure all return -3005.
        if (!isInitialized) {
            return -1001;
        }

        if (type == null) {
            return -3005; // 参数错误
        }

        try {
            Intent intent;
            switch (type) {
                case "at":
                    intent = new Intent(mContext, AtTestActivity.class);
                    break;
                case "simlock":
                    intent = new Intent(mContext, SimLockTestActivity.class);
                    break;
                case "stkdecode":
                    intent = new Intent(mContext, StkDecodeTestActivity.class);
                    break;
                default:
                    Log.e(TAG, "startTestActivity: unknown type = " + type);
                    return -3005;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return 1;
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("startTestActivity error: "), TAG);
            return -3005;
        }
    }

    /**
     * Forwards the tag to DialerLocaleManager with no initialization check.
     */
    public void setLanguage(String tag) {
        DialerLocaleManager.getInstance().setLanguageTag(tag);
    }

    /**
     * 启动eSIM下载界面
     * @return 1-成功，-1001：服务未初始化, -3003：启动界面失败
     */
    public int startEsimDownload() {
        // Launches the eSIM download screen. It uses -3003, the same failure code as startSms.
        if (!isInitialized) {
            return -1001; // 未初始化
        }

        try {
            Intent intent = new Intent(mContext, EsimDownloadActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return 1;
        } catch (Exception e) {
            ErrorLogUtils.logError(e, new StringBuilder("startEsimDownload error: "), TAG);
            return -3003; // 启动eSIM下载界面失败
        }
    }

    /**
     * No initialization check. FOTA requests go straight to the FotaUpdateManager singleton.
     */
    public void fotaUpdate(String url, int fotaType, FotaUpdateManager.UpdateCallback callback) {
        FotaUpdateManager m = FotaUpdateManager.getInstance(mContext);
        m.update(url, fotaType, callback);
    }

    public void fotaAppUpdate(int result, int type, String url, FotaUpdateManager.UpdateCallback callback) {
        FotaUpdateManager m = FotaUpdateManager.getInstance(mContext);
        m.updateApp(result, type, url, callback);
    }

    // region 信号强度

    @Keep
    public interface SignalStrengthCallback {
        void onResult(SignalStrengthInfo info);
    }

    /**
     * 异步查询信号强度（自定义超时时间）
     * <p>SDK 未初始化时立即 onResult(failure)。</p>
     *
     * @param timeoutMs 超时时长（毫秒）
     * @param callback  结果回调
     */
    public void querySignalStrength(long timeoutMs,
                                     final SignalStrengthCallback callback) {
        // A null callback is ignored without notice. Otherwise an uninitialized SDK answers at
        // once with a SERVICE_NOT_INITIALIZED failure.
        if (callback == null) return;
        if (!isInitialized) {
            callback.onResult(SignalStrengthInfo.failure("SERVICE_NOT_INITIALIZED"));
            return;
        }
        // Passes the reader's DEFAULT_MIN_INTERVAL_MS together with the caller's timeout. The
        // reader's info object reaches the host unchanged.
        SignalStrengthReader.getInstance(mContext).query(SignalStrengthReader.DEFAULT_MIN_INTERVAL_MS, timeoutMs, info -> {
            callback.onResult(info);
        });
    }

    /**
     * 重载：异步查询（默认超时 2 秒）
     */
    public void querySignalStrength(final SignalStrengthCallback callback) {
        // Uses a default timeout of 2000 ms.
        querySignalStrength(2000L, callback);
    }

    /**
     * 开始监测信号强度
     * <p>调用 {@link #stopSignalStrengthMonitor()} 停止监测。</p>
     *
     * @param callback 信号强度回调
     */
    public void startSignalStrengthMonitor(final SignalStrengthCallback callback) {
        // Same null and initialization rules as querySignalStrength. Each update from the reader
        // is forwarded to this callback.
        if (callback == null) return;
        if (!isInitialized) {
            callback.onResult(SignalStrengthInfo.failure("SERVICE_NOT_INITIALIZED"));
            return;
        }
        SignalStrengthReader.getInstance(mContext).startMonitor(info -> {
            callback.onResult(info);
        });
    }

    /**
     * 获取上一次成功的信号强度
     *
     * @return 上一次成功信号强度，未初始化或无缓存返回 null
     */
    public SignalStrengthInfo getLastSignalStrength() {
        // Returns null both when not initialized and when the reader holds no successful value.
        if (!isInitialized || mContext == null) return null;
        return SignalStrengthReader.getInstance(mContext).getLastSuccess();
    }

    /**
     * 停止信号强度监测
     * <p>宿主销毁页面或不再需要监测时调用此方法即可，无需传参。</p>
     */
    public void stopSignalStrengthMonitor() {
        // No initialization check, so monitoring can still be stopped after stopTelephonyService.
        if (mContext == null) return;
        SignalStrengthReader.getInstance(mContext).stopMonitor();
    }

    // endregion

    // region 以下是私有辅助方法

    /**
     * 上报"USB 设备权限弹窗关闭/授权结果"
     *
     * @param granted true=同意授权；false=取消弹窗/取消授权
     * @return true=本次 UI 允许进入；false=不允许进入
     */
    public static boolean notifyUsbAccessPermissionResult(boolean granted) {
        // Before any CallApi exists, a grant cannot open anything and false is returned. A denial
        // still posts a toast with a null context.
        CallApi instance = CallApi.instance;
        if (instance == null) {
            if (!granted) {
                UsbPermissionPrompt.postDeniedToast(null);
            }
            return false;
        }
        return instance.handleUsbAccessPermissionResult(granted);
    }

    /**
     * Reads and resets the pending state first, so each permission result is used at most once.
     */
    private boolean handleUsbAccessPermissionResult(boolean granted) {
        final int target = pendingUsbUiTarget;
        final HashMap<String, Boolean> localBussList = pendingUsbUiLocalBussList;

        pendingUsbUiTarget = PENDING_USB_UI_NONE;
        pendingUsbUiLocalBussList = null;

        // A grant with a pending dialpad or SMS opens that screen and returns true. A grant with
        // no pending target returns true only inside the 2500 ms window. For example, with a
        // launch at 10,000 ms, a grant at 11,000 returns true and one at 13,000 returns false.
        if (granted) {
            // SDK 收到授权结果后自动进入待打开的界面
            if (target == PENDING_USB_UI_DIALPAD) {
                launchDialpadUi(localBussList);
            } else if (target == PENDING_USB_UI_SMS) {
                launchSmsUi();
            } else {
                return SystemClock.elapsedRealtime() < skipHostLaunchUntilElapsedRealtimeMs;
            }
            // The window opens only after a screen was launched. It starts even if the launch
            // itself failed.
            skipHostLaunchUntilElapsedRealtimeMs = SystemClock.elapsedRealtime() + 2500L;
            return true;
        }

        // A denial posts a toast only when no screen was pending. Denials for a pending dialpad or
        // SMS return false without a toast.
        if (target != PENDING_USB_UI_DIALPAD && target != PENDING_USB_UI_SMS) {
            Context context = resolveUiActivityForPrompt();
            UsbPermissionPrompt.postDeniedToast(context != null ? context : mContext);
        }

        return false;
    }

    /**
     * Uses the lifecycle coordinator first, then the service's controller. The controller
     * singleton is used only when no service is running. A running service with neither part
     * requests nothing.
     */
    private void requestUsbAccessPermissionInternal(UsbDevice device) {
        SerialUsbService service = mSerialUsbService != null ? mSerialUsbService : SerialUsbService.instance;
        if (service != null) {
            UsbLifecycleCoordinator coordinator = service.lifecycleCoordinator;
            if (coordinator != null) {
                coordinator.requestUsbAccessPermission(device);
                return;
            }
            UsbDeviceController controller = service.usbController;
            if (controller != null) {
                controller.requestUsbPermission(device);
                return;
            }
        } else {
            UsbDeviceController deviceController = UsbDeviceController.getInstance(mContext);
            if (deviceController != null) {
                deviceController.requestUsbPermission(device);
            }
        }
    }

    /**
     * Looks in the bound or running service first. It falls back to the controller singleton when
     * there is no service or the service found no device.
     */
    private UsbDevice findUsbDeviceForAccessCheck() {
        SerialUsbService service = mSerialUsbService != null ? mSerialUsbService : SerialUsbService.instance;
        if (service != null) {
            UsbLifecycleCoordinator coordinator = service.lifecycleCoordinator;
            UsbDevice device;
            if (coordinator != null) {
                device = coordinator.findDevice();
            } else {
                UsbDeviceController controller = service.usbController;
                device = controller != null
                        ? controller.getDevice()
                        : null;
            }
            if (device != null) {
                return device;
            }
        }

        UsbDeviceController deviceController = UsbDeviceController.getInstance(mContext);
        return deviceController != null ? deviceController.getDevice() : null;
    }

    /**
     * Prefers the resumed activity known to FotaUpdateManager, then the Activity stored at init.
     * Finishing activities are skipped, and null means the toast uses mContext.
     */
    private Activity resolveUiActivityForPrompt() {
        Activity active = FotaUpdateManager.getResumedUiActivity();
        if (active != null && !active.isFinishing()) {
            return active;
        }
        if (permissionRequestActivityRef != null) {
            Activity activity = permissionRequestActivityRef.get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Returns "" when the value was never stored or when reading fails, so callers never get null.
     */
    private String getCachedUsbUid() {
        try {
            SharedPreferences p = mContext.getSharedPreferences(PREF_USB_INFO, Context.MODE_PRIVATE);
            return safeString(p.getString(KEY_CACHED_UID, ""));
        } catch (Exception e) {
            Log.w(TAG, "getCachedUsbUid failed: " + e.getMessage());
            return "";
        }
    }

    private String getCachedUsbImsi() {
        try {
            SharedPreferences p = mContext.getSharedPreferences(PREF_USB_INFO, Context.MODE_PRIVATE);
            return safeString(p.getString(KEY_CACHED_IMSI, ""));
        } catch (Exception e) {
            Log.w(TAG, "getCachedUsbImsi failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Empty values are not written, so a failed IMEI or IMSI read does not erase an earlier cached
     * value. apply() writes in the background.
     */
    private void cacheUsbIdentity(String uid, String imsi) {
        try {
            SharedPreferences.Editor e = mContext
                    .getSharedPreferences(PREF_USB_INFO, Context.MODE_PRIVATE)
                    .edit();
            if (!TextUtils.isEmpty(uid)) {
                e.putString(KEY_CACHED_UID, uid);
            }
            if (!TextUtils.isEmpty(imsi)) {
                e.putString(KEY_CACHED_IMSI, imsi);
            }
            e.apply();
        } catch (Exception e) {
            Log.w(TAG, "cacheUsbIdentity failed: " + e.getMessage());
        }
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Negative input clamps to zero and hours do not wrap. For example 3,723,500 ms becomes 3723
     * s, shown as "01:02:03", and 90,000,000 ms becomes "25:00:00".
     */
    private static String formatDurationHms(long ms) {
        long sec = Math.max(0L, ms) / 1000L;
        long h = sec / 3600L;
        long m = (sec % 3600L) / 60L;
        long s = sec % 60L;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    // region AT 响应解析
    private static String[] parseGtdmConfBrandModel(String rawResponse) {
        // Scans each line for a key,value pair after an optional "prefix:". For example +GTDMCONF:
        // 2,"Acme" sets brand to Acme. Key 3 sets the model, other keys are ignored, and a
        // repeated key overwrites the earlier value.
        if (rawResponse == null || rawResponse.isEmpty()) {
            return new String[]{"", ""};
        }
        String brand = "";
        String model = "";
        String[] lines = rawResponse.split("\\r?\\n");
        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.trim();
            if (line.isEmpty()) continue;
            // Status lines and the echoed command, any line starting with AT or at, carry no data.
            if ("OK".equalsIgnoreCase(line) || "ERROR".equalsIgnoreCase(line)) continue;
            if (line.startsWith("AT") || line.startsWith("at")) continue;
            int idx = line.indexOf(':');
            if (idx >= 0) {
                line = line.substring(idx + 1).trim();
                if (line.isEmpty()) continue;
            }
            int comma = line.indexOf(',');
            // Skips lines with no comma, an empty key (comma at index 0) or an empty value (comma
            // as the last character).
            if (comma <= 0 || comma >= line.length() - 1) continue;
            String key = line.substring(0, comma).trim();
            String value = line.substring(comma + 1).trim();
            // Strips one pair of surrounding quotes. A lone quote character is left as it is,
            // because the length must exceed 1.
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1);
            }
            if ("2".equals(key)) {
                brand = value;
            } else if ("3".equals(key)) {
                model = value;
            }
        }
        return new String[]{brand, model};
    }

    /**
     * Returns the first line that is neither blank, a status line nor an echo. For example a
     * response of +CGMR: "V1.0" then OK yields V1.0.
     */
    private static String parseAtTextResult(String rawResponse) {
        if (rawResponse == null) {
            return "";
        }
        String[] lines = rawResponse.split("\\r?\\n");
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            String v = line.trim();
            if (v.isEmpty()) {
                continue;
            }
            if ("OK".equalsIgnoreCase(v) || "ERROR".equalsIgnoreCase(v)) {
                continue;
            }
            if (v.startsWith("AT") || v.startsWith("at")) {
                continue;
            }
            int idx = v.indexOf(':');
            // Takes the text after the first colon only when something follows it. A line such as
            // "+X:" is returned whole.
            if (idx >= 0 && idx < v.length() - 1) {
                v = v.substring(idx + 1).trim();
            }
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                return v.substring(1, v.length() - 1);
            }
            return v;
        }
        return "";
    }

    /**
     * CGSN 可能是裸 IMEI，也可能是 "+CGSN: ..."；提取第一个合理 IMEI/序列号串。
     */
    private static String parseImeiFromCgsnResponse(String rawResponse) {
        // Accepts either a "+CGSN:" line, matched case-insensitively, or a bare line of 14 to 17
        // digits, whichever comes first. For example +CGSN: "123456789012345" yields the 15 digits
        // inside the quotes.
        if (rawResponse == null || rawResponse.isEmpty()) {
            return "";
        }
        for (String line : rawResponse.split("\\r?\\n")) {
            if (line == null) {
                continue;
            }
            String v = line.trim();
            if (v.isEmpty()) {
                continue;
            }
            if ("OK".equalsIgnoreCase(v) || "ERROR".equalsIgnoreCase(v)) {
                continue;
            }
            if (v.startsWith("AT") || v.startsWith("at")) {
                continue;
            }
            if (v.regionMatches(true, 0, "+CGSN:", 0, 6)) {
                String r = v.substring(6).trim();
                if (r.startsWith("\"") && r.endsWith("\"") && r.length() > 1) {
                    r = r.substring(1, r.length() - 1).trim();
                }
                if (!r.isEmpty()) {
                    return r;
                }
                // A "+CGSN:" line with an empty value is skipped so that a later line can still
                // supply the IMEI.
                continue;
            }
            // A bare digit line shorter than 14 digits, such as a 10-digit one, does not match
            // here and is left for the fallback.
            if (v.matches("\\d{14,17}")) {
                return v;
            }
        }
        // When nothing matched, the first meaningful line is returned as parseAtTextResult would
        // pick it, which can be non-numeric text.
        return parseAtTextResult(rawResponse);
    }
    // endregion
    // endregion

    // region USB设备信息
    @Keep
    public interface UsbDeviceInfoCallback {
        /**
         * Exactly one of the two methods is called per query: onError for a missing init or a
         * missing AT interface, onSuccess otherwise.
         */
        void onError(String errorMessage);
        void onSuccess(UsbDeviceInfo info);
    }

    /**
     * Immutable result. Null imei and custAppVersion become "". The other strings are stored as
     * given.
     */
    @Keep
    public static class UsbDeviceInfo {
        public final String manufacturerName;
        public final String productName;
        public final int vendorId;
        public final int productId;
        public final int deviceId;
        public final String deviceName;
        public final String imei;
        /** 与 {@link #imei} 相同 */
        @Deprecated
        public final String uid;
        public final String imsi;
        public final String hardwareVersion;
        public final String brand;
        public final String model;
        public final String custAppVersion;
        /** 当前 IMEI 累计使用时长（ms） */
        public final long usageDurationMs;
        /** {@link #usageDurationMs} 的 HH:mm:ss 文案 */
        public final String usageDurationHms;
        /** 所有设备累计时长（ms） */
        public final long alldeviceDurationMs;
        /** {@link #alldeviceDurationMs} 的 HH:mm:ss 文案 */
        public final String alldeviceDurationHms;

        public UsbDeviceInfo(
                String manufacturerName,
                String productName,
                int vendorId,
                int productId,
                int deviceId,
                String deviceName,
                String imei,
                String imsi,
                String hardwareVersion,
                String brand,
                String model,
                String custAppVersion,
                long usageDurationMs,
                long alldeviceDurationMs
        ) {
            this.manufacturerName = manufacturerName;
            this.productName = productName;
            this.vendorId = vendorId;
            this.productId = productId;
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.imei = imei != null ? imei : "";
            // uid always equals the normalized imei, never null.
            this.uid = this.imei;
            this.imsi = imsi;
            this.hardwareVersion = hardwareVersion;
            this.brand = brand;
            this.model = model;
            this.custAppVersion = custAppVersion != null ? custAppVersion : "";
            this.usageDurationMs = usageDurationMs;
            // Both duration strings are derived once at construction through formatDurationHms.
            this.usageDurationHms = formatDurationHms(usageDurationMs);
            this.alldeviceDurationMs = alldeviceDurationMs;
            this.alldeviceDurationHms = formatDurationHms(alldeviceDurationMs);
        }
    }

    /**
     * 查询USB设备信息
     * 依次发送 CGSN=1（IMEI）、CIMI（IMSI）、CGMR（硬件版本）、GTDMCONF?（brand 取第 2 项，model 取第 3 项）
     * 与 APPIMGVER=2（custAppVersion），连同 VID/PID/厂商与名称通过回调返回。
     * 未接入设备时返回缓存的 IMEI/IMSI；USB 未就绪时仅返回 USB 描述信息。
     *
     * @param callback 回调，成功/失败
     */
    public void queryUsbDeviceInfo(final UsbDeviceInfoCallback callback) {
        // Has three success shapes: cached identity when no device is attached, a full AT query
        // when USB is ready, and USB descriptor data only when a device is present but not ready.
        if (callback == null) {
            return;
        }
        if (!isInitialized) {
            callback.onError("SERVICE_NOT_INITIALIZED");
            return;
        }
        UsbDeviceController controller = UsbDeviceController.getInstance(mContext);
        // With no device attached, the cached IMEI and IMSI are reported, and usage time is looked
        // up for the cached IMEI. Hardware version, brand, model and app version stay empty.
        if (controller.getDevice() == null) {
            callback.onSuccess(new UsbDeviceInfo(safeString(controller.getManufacturerName()),
                    safeString(controller.getProductName()), controller.getVendorId(), controller.getProductId(),
                    controller.getDeviceId(), safeString(controller.getDeviceName()), getCachedUsbUid(),
                    getCachedUsbImsi(), "", "", "", "", controller.getUsbUsageDurationMs(getCachedUsbUid()),
                    controller.getTotalUsbUsageAllDevicesMs()));
            return;
        }
        AtModemController modem = AtModemController.getInstance(mContext);
        if (modem == null) {
            callback.onError("AT_INTERFACE_NOT_READY");
            return;
        }
        // The full query also needs a serial connection. The five commands run one after another,
        // each sent from the previous response, and onSuccess fires only after the last one.
        if (controller.isUsbReady() && modem.serialConnection != null) {
            modem.sendAt(imeiResponse -> {
                DebugLog.log("CALL API imei:", imeiResponse, TAG);
                // Starts the usage session for this IMEI as soon as the IMEI is parsed, before the
                // remaining commands answer.
                String imei = parseImeiFromCgsnResponse(imeiResponse);
                if (!TextUtils.isEmpty(imei)) {
                    controller.markUsbUsageSessionStarted(imei);
                }
                modem.sendAt(imsiResponse -> {
                    DebugLog.log("CALL API imsi:", imsiResponse, TAG);
                    String imsi = parseAtTextResult(imsiResponse);
                    modem.sendAt(hardwareResponse -> {
                        DebugLog.log("CALL API hardwareVersion:", hardwareResponse, TAG);
                        String hardwareVersion = parseAtTextResult(hardwareResponse);
                        modem.sendAt(gtdmConfResponse -> {
                            DebugLog.log("CALL API GTDMCONF:", gtdmConfResponse, TAG);
                            String[] brandModel = parseGtdmConfBrandModel(gtdmConfResponse);
                            modem.sendAt(appVersionResponse -> {
                                DebugLog.log("CALL API custAppVersion:", appVersionResponse, TAG);
                                String custAppVersion = parseAtTextResult(appVersionResponse);
                                // The identity is cached only at the end of the chain. Empty
                                // values are skipped there, so an empty IMEI keeps the earlier
                                // cached one.
                                cacheUsbIdentity(imei, imsi);
                                callback.onSuccess(new UsbDeviceInfo(safeString(controller.getManufacturerName()),
                                        safeString(controller.getProductName()), controller.getVendorId(),
                                        controller.getProductId(), controller.getDeviceId(),
                                        safeString(controller.getDeviceName()), imei, imsi, hardwareVersion,
                                        brandModel[0], brandModel[1], custAppVersion,
                                        controller.getUsbUsageDurationMs(imei),
                                        controller.getTotalUsbUsageAllDevicesMs()));
                            }, "APPIMGVER=2", true);
                        }, "GTDMCONF?", true);
                    }, "CGMR", true);
                }, "CIMI", true);
            }, "CGSN=1", true);
            return;
        }
        // A device is present but not ready: the identity fields are empty and the current usage
        // is 0, while the all-device total is still read.
        callback.onSuccess(new UsbDeviceInfo(safeString(controller.getManufacturerName()),
                safeString(controller.getProductName()), controller.getVendorId(), controller.getProductId(),
                controller.getDeviceId(), safeString(controller.getDeviceName()), "", "", "", "", "", "", 0L,
                controller.getTotalUsbUsageAllDevicesMs()));
    }
    // endregion

    // region 本地号码
    /** 将本地电话号码写入当前 USB 设备，未就绪或失败时返回 false。 */
    public boolean setLocalPhoneNumber(String phoneNumber) {
        // Any Throwable from the controller, or a missing context, yields false instead of
        // propagating.
        if (mContext == null) {
            return false;
        }
        try {
            UsbDeviceController controller = UsbDeviceController.getInstance(mContext);
            return controller.applyHostLocalPhoneNumber(phoneNumber);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 从当前 USB 设备读取本地号码。 */
    public String getLocalPhoneNumber() {
        // Returns "" when the context is missing or the controller throws.
        Context context = mContext;
        if (context == null) {
            return "";
        }
        try {
            UsbDeviceController controller = UsbDeviceController.getInstance(context);
            return controller.getLocalPhoneNumber();
        } catch (Throwable ignored) {
            return "";
        }
    }
    // endregion

    // region SDKapi调用反馈服务控制
    /**
     * 是否启用 SDK API 调用反馈。
     *
     * - enable=false：取消注册上报。
     */
    public void setSdkUsageReportEnabled(Boolean enable) {
        // Stores the override as given, including null. Only an explicit false also unregisters
        // the reporter callback; true does not register it again here.
        SdkUsageReporter.enabledOverride = enable;
        if (enable != null && !enable) {
            SdkUsageReporter.unregisterCallback();
        }
    }

    /**
     * Returns SdkUsageReporter.isEnabled() as it is, whatever override was set above.
     */
    public boolean isSdkUsageReportEnabled() {
        return SdkUsageReporter.isEnabled();
    }
    // endregion

}
