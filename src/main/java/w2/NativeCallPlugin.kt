/*
 * Bridges a native telephony SDK (CallApi) to Flutter over one MethodChannel. Calls from Dart
 * arrive in onMethodCall and are passed on to the SDK. SDK callbacks for service status, SMS,
 * badge counts, PIN status, device info and FOTA progress are posted to the main thread and pushed
 * back to Dart through the companion send helpers. The SDK is started lazily by initTelephony,
 * which needs an attached Activity and two credentials from manifest meta-data; it runs on
 * activity attach and again before most channel calls, and does nothing once telephonyApi is set.
 * Shared state is the channel, the current activity, the SDK instance and a pending local phone
 * number.
 */
package w2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.cmcc.travelerdialer.api.ApiConsts
import com.cmcc.travelerdialer.api.CallApi
import com.cmcc.travelerdialer.manager.FotaUpdateManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 通过 MethodChannel 将 `CallApi` 通话服务暴露给 Flutter 的插件。
 */
class NativeCallPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    CallApi.TelephonyStatusListener,
    CallApi.UsbDeviceInfoCallback {

    /**
     * Null before engine attach and after detach; every send helper uses a safe call on it, so
     * events that arrive after detach are silently dropped.
     */
    private var channel: MethodChannel? = null
    /**
     * Set in onAttachedToEngine and used by readMetaData, openNotificationSettings and
     * initTelephony; channel calls can only arrive after that attach, so it is initialized by
     * then.
     */
    private lateinit var appContext: Context
    /**
     * Needed by initTelephony and by the two channel methods that open SDK screens; it is nulled
     * on every detach, including configuration changes.
     */
    private var activity: Activity? = null
    /**
     * Non-null only while initTelephonyService is running or after it returned 1; every SDK entry
     * point reads it, and null means "not ready".
     */
    private var telephonyApi: CallApi? = null
    /**
     * Pending number kept until the SDK accepts it; applyLocalPhoneNumber clears it only on
     * success, so a rejected number is retried after the next successful init.
     */
    private var localPhoneNumber: String? = null
    /**
     * SDK callbacks may run off the main thread, while Flutter requires MethodChannel.invokeMethod
     * on the platform main thread, so each outgoing event is posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // region FlutterPlugin

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives activity recreation, so it is the one kept for
        // meta-data reads and SDK instance creation.
        appContext = binding.applicationContext
        // The channel name must match the name used on the Dart side, or no calls reach this
        // handler.
        channel = MethodChannel(binding.binaryMessenger, "native_call_plugin").also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed first so no new Dart calls start while the service is being
        // stopped.
        channel?.setMethodCallHandler(null)
        channel = null
        try {
            telephonyApi?.stopTelephonyService()
        } catch (e: Exception) {
            // A failed stop is only logged, so telephonyApi is still cleared below and a later
            // engine attach starts a fresh init.
            Log.e(TAG, "stopTelephonyService: ${e.message}")
        }
        telephonyApi = null
    }

    // endregion

    // region ActivityAware

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Init happens here because initTelephony returns early without an Activity.
        initTelephony()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // telephonyApi is kept across configuration changes; on reattach initTelephony sees it set
        // and returns at once.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        initTelephony()
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    // endregion

    // region MethodCallHandler

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch must complete result exactly once, including early returns; method names not
        // listed fall through to notImplemented.
        when (call.method) {
            "setLocalPhoneNumber" -> {
                // Null, empty and whitespace-only values are all rejected; " 13800000000 " is
                // stored as "13800000000".
                val phoneNumber = call.argument<String>("phoneNumber")?.trim().orEmpty()
                if (phoneNumber.isEmpty()) {
                    result.error("INVALID_ARGUMENT", "phoneNumber is empty", null)
                    return
                }
                // The number is stored before any SDK work, so if the SDK is not ready it is
                // applied later by initTelephony after a successful init.
                localPhoneNumber = phoneNumber
                try {
                    if (telephonyApi == null) {
                        initTelephony()
                    }
                    // Dart receives a Boolean: false when there is no activity, missing
                    // credentials, a failed init or an SDK refusal, with the number still pending.
                    result.success(applyLocalPhoneNumber())
                } catch (e: Exception) {
                    Log.e(TAG, "setLocalPhoneNumber failed: ${e.message}")
                    result.error("SET_LOCAL_PHONE_FAILED", e.message, null)
                }
            }
            "setLanguage" -> {
                // requireApi has already sent NOT_READY when it returns null, so this branch only
                // has to return.
                val api = requireApi(result) ?: return
                // A missing language argument is passed to the SDK as an empty string.
                val lang = call.argument<String>("language").orEmpty()
                try {
                    api.setLanguage(lang)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("Method not found", "无法设置语言", e.message)
                }
            }
            "openMainCallActivity" -> {
                val api = requireApi(result) ?: return
                // requireApi can succeed with no activity, because the SDK may already have been
                // started on an earlier activity that is now detached.
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Activity not available", null)
                    return
                }
                // An empty or missing number opens the dialpad; any other value places a call
                // straight away.
                val phoneNumber = call.argument<String?>("phoneNumber").orEmpty()
                @Suppress("UNUSED_VARIABLE")
                val callType = call.argument<Int?>("callType")
                // Flutter 侧未传时为 null，不可对 boolean 做自动拆箱（否则会抛 NPE）
                val isInterpretaionSubscribed = call.argument<Boolean?>("isInterpretaionSubscribed") == true
                try {
                    val status =
                        if (phoneNumber.isEmpty()) {
                            api.startDialpad(hashMapOf("Interpret" to isInterpretaionSubscribed))
                        } else {
                            api.startCall(phoneNumber)
                        }
                    // -4007：权限未授予
                    if (status == -4007) {
                        // Only -4007 is an error; every other status returned by startDialpad or
                        // startCall is reported as success.
                        result.error("PERMISSIONS_NOT_GRANTED", null, null)
                        return
                    }
                    result.success(null)
                } catch (e: Exception) {
                    // Every exception from either SDK call is reported under the same code.
                    result.error("ACTIVITY_NOT_FOUND", "无法找到 MainCallActivity", e.message)
                }
            }
            "openESimActivity" -> {
                val api = requireApi(result) ?: return
                try {
                    // No status is checked here: success means only that startEsimDownload did not
                    // throw.
                    api.startEsimDownload()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("ACTIVITY_NOT_FOUND", "无法找到 ESimActivity", e.message)
                }
            }
            "openCallSettingActivity" -> {
                val api = requireApi(result) ?: return
                try {
                    api.startCallSetting()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("ACTIVITY_NOT_FOUND", "无法找到 CallSettingActivity", e.message)
                }
            }
            "openSmsListActivity" -> {
                val api = requireApi(result) ?: return
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Activity not available", null)
                    return
                }
                try {
                    // Unlike openMainCallActivity, only status 1 counts as success here.
                    val status = api.startSms()
                    if (status == -4007) {
                        result.error("PERMISSIONS_NOT_GRANTED", null, null)
                    } else if (status == 1) {
                        result.success(null)
                    } else {
                        // Any status other than -4007 and 1 ends up here.
                        result.error("failed to start sms", null, null)
                    }
                } catch (e: Exception) {
                    result.error("ACTIVITY_NOT_FOUND", "无法找到 SmsListActivity", e.message)
                }
            }
            "performFotaUpdate" -> {
                val api = requireApi(result) ?: return
                val path = call.argument<String>("filePath")?.trim().orEmpty()
                // Integer arguments are normalized: an Int is used as is, a Long is clamped to
                // 0..Int.MAX_VALUE (3000000000L gives 2147483647, -5L gives 0), another Number is
                // truncated (12.7 gives 12), and a missing or non-numeric value gives 0.
                val length = when (val v = call.argument<Any>("fileLength")) {
                    is Int -> v
                    is Long -> v.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                    is Number -> v.toInt()
                    else -> 0
                }
                // Only the path is checked; a length of 0 is passed on unchanged.
                if (path.isEmpty()) {
                    result.error("INVALID_ARGUMENT", "filePath is empty", null)
                    return
                }
                try {
                    Log.d(TAG, "performFotaUpdate path=$path length=$length")
                    // Each SDK callback is posted to the main thread and reaches Dart as
                    // onFotaProgress, onFotaSuccess or onFotaFailure.
                    api.fotaUpdate(path, length, object : FotaUpdateManager.UpdateCallback {
                        override fun onProgress(progress: Int) {
                            postFotaProgress(progress)
                        }
                        override fun onSuccess() {
                            postFotaSuccess()
                        }
                        override fun onFailure(error: String?) {
                            postFotaFailure(error)
                        }
                    })
                    // The channel result only means fotaUpdate returned without throwing; the
                    // outcome of the update comes through the callbacks above.
                    result.success(null)
                } catch (e: Exception) {
                    Log.e(TAG, "performFotaUpdate failed: ${e.message}")
                    result.error("FOTA_FAILED", e.message, null)
                }
            }
            "performFotaAppUpdate" -> {
                val api = requireApi(result) ?: return
                val path = call.argument<String>("filePath")?.trim().orEmpty()
                val length = when (val v = call.argument<Any>("fileLength")) {
                    is Int -> v
                    is Long -> v.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                    is Number -> v.toInt()
                    else -> 0
                }
                // The type argument uses the same normalization as the length, so a missing type
                // becomes 0.
                val type = when (val v = call.argument<Any>("type")) {
                    is Int -> v
                    is Long -> v.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                    is Number -> v.toInt()
                    else -> 0
                }
                if (path.isEmpty()) {
                    result.error("INVALID_ARGUMENT", "filePath is empty", null)
                    return
                }
                try {
                    Log.d(TAG, "performFotaAppUpdate path=$path length=$length type=$type")
                    // This SDK call takes length, type, then path, an order different from
                    // fotaUpdate.
                    api.fotaAppUpdate(length, type, path, object : FotaUpdateManager.UpdateCallback {
                        override fun onProgress(progress: Int) {
                            postFotaProgress(progress)
                        }
                        override fun onSuccess() {
                            postFotaSuccess()
                        }
                        override fun onFailure(error: String?) {
                            postFotaFailure(error)
                        }
                    })
                    result.success(null)
                } catch (e: Exception) {
                    Log.e(TAG, "performFotaAppUpdate failed: ${e.message}")
                    result.error("FOTA_APP_FAILED", e.message, null)
                }
            }
            "getDeviceInfo" -> {
                // Only readiness is checked; queryDeviceInfo reads telephonyApi itself.
                if (requireApi(result) == null) return
                try {
                    queryDeviceInfo()
                    // The result carries no data; the device info reaches Dart later as
                    // onDeviceInfoReceived through the onSuccess callback, and an SDK error is
                    // only logged.
                    result.success(null)
                } catch (e: Exception) {
                    result.error("GET_DEVICE_INFO_FAILED", "无法获取通话设备信息", e.message)
                }
            }
            "getCallSDKVersion" -> {
                try {
                    // A static SDK call, so it works without an activity or an initialized
                    // service.
                    result.success(CallApi.getSdkVersion())
                } catch (e: Exception) {
                    result.error("GET_VERSION_FAILED", "无法获取通话SDK版本", e.message)
                }
            }
            "getMetaData" -> {
                try {
                    // A null key, a missing entry and a failed lookup all give null here and are
                    // reported as UNAVAILABLE.
                    val value = readMetaData(call.argument<String>("key"))
                    if (value != null) result.success(value)
                    else result.error("UNAVAILABLE", "Metadata not found.", null)
                } catch (e: Exception) {
                    result.error("GET_META_DATA_FAILED", "无法获得渠道信息", e.message)
                }
            }
            "openNotificationSettings" -> {
                try {
                    openNotificationSettings()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("OPEN_SETTINGS_FAILED", "无法打开通知设置", e.message)
                }
            }
            else -> result.notImplemented()
        }
    }

    // endregion

    // region TelephonyStatusListener

    override fun onServiceStatusChange(status: Int) {
        // Every status is forwarded; on connect the device info is also queried, so Dart gets
        // fresh info after each reconnect.
        postCallState(status)
        if (status == ApiConsts.ServiceStatus.STATE_SERVICE_CONNECT) {
            queryDeviceInfo()
        }
    }

    override fun onCallStateChange(state: Int) {
    }

    override fun onNewSMSMessage(sender: String?, content: String?) {
        postSms(sender, content)
    }

    override fun onBadgeCountChanged(missedCallCount: Int, unreadSmsCount: Int) {
        postBadgeCount(missedCallCount, unreadSmsCount)
    }

    override fun onPinStatusChange(status: Int, pin: String) {
        // Posted inline instead of through a helper, with the same main-thread rule as the other
        // events.
        mainHandler.post { sendPinStatus(this, status, pin) }
    }

    // endregion

    // region UsbDeviceInfoCallback

    override fun onSuccess(info: CallApi.UsbDeviceInfo?) {
        Log.d(TAG, "queryUsbDeviceInfo onSuccess: $info")
        // A null info is logged and dropped in postDeviceInfo, so Dart receives nothing for it.
        postDeviceInfo(info)
    }

    override fun onError(error: String?) {
        // The error is not forwarded, so Dart only ever sees successful device-info queries.
        Log.e(TAG, "获取 Device Info 失败: $error")
    }

    override fun onEventAction(type: String) {
        Log.d(TAG, "event action: $type")
        // The event type string is sent to Dart unchanged as onCallEvent.
        postCallEvent(type)
    }

    // endregion

    // region private

    private fun requireApi(result: MethodChannel.Result): CallApi? {
        // Init is tried on every call, so a failed or skipped init is retried as soon as an
        // activity and credentials are available; null means no activity, missing credentials or
        // an init failure.
        initTelephony()
        val api = telephonyApi
        if (api == null) {
            result.error("NOT_READY", "CallApi not initialized", null)
            return null
        }
        return api
    }

    private fun applyLocalPhoneNumber(): Boolean {
        // Returns false without touching the SDK when nothing is pending or the SDK is not ready,
        // for example when the number is set before activity attach; the number then stays stored.
        val number = localPhoneNumber?.trim().orEmpty()
        if (number.isEmpty()) return false
        val api = telephonyApi ?: return false
        return try {
            val ok = api.setLocalPhoneNumber(number)
            Log.d(TAG, "setLocalPhoneNumber($number) => $ok")
            // Clearing only on success means a later init applies a number the SDK rejected.
            if (ok) localPhoneNumber = null
            ok
        } catch (e: Exception) {
            Log.e(TAG, "setLocalPhoneNumber exception: ${e.message}")
            false
        }
    }

    /**
     * The info arrives asynchronously through this plugin's UsbDeviceInfoCallback methods, not as
     * a return value.
     */
    private fun queryDeviceInfo() {
        val api = telephonyApi
        if (api == null) {
            Log.e(TAG, "queryUsbDeviceInfo skipped: CallApi not ready")
            return
        }
        try {
            // Passing this routes the answer to onSuccess or onError above.
            api.queryUsbDeviceInfo(this)
        } catch (e: Exception) {
            Log.e(TAG, "queryUsbDeviceInfo failed: ${e.message}")
        }
    }

    /**
     * The candidate intents are tried in order and the first that starts wins; if none starts, an
     * exception is thrown and the channel reports OPEN_SETTINGS_FAILED.
     */
    private fun openNotificationSettings() {
        val appCtx = appContext
        val pkg = appCtx.packageName
        val uid = appCtx.applicationInfo.uid
        val candidates = mutableListOf<Intent>()
        // 优先打开应用通知设置，失败时退回应用详情页
        candidates.add(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                // Plain-string package and uid extras are added next to the standard package extra
                // on the notification-settings intent.
                putExtra("app_package", pkg)
                putExtra("app_uid", uid)
            },
        )
        candidates.add(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The app-details screen takes the package from a "package:" URI instead of
                // extras.
                data = Uri.fromParts("package", pkg, null)
            },
        )
        // The activity is preferred; the application context is used only when no activity is
        // attached.
        val ctx = activity ?: appCtx
        for (intent in candidates) {
            // A new-task flag is required when starting an activity from a non-Activity context,
            // and it is added to each candidate so the fallback context works.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                ctx.startActivity(intent)
                return
            } catch (e: Exception) {
                Log.w(TAG, "openNotificationSettings skip ${intent.action}: ${e.message}")
            }
        }
        // Reached only when every candidate threw.
        throw IllegalStateException("no notification settings activity")
    }

    private fun readMetaData(key: String?): String? {
        // A null key gives null without a package lookup.
        if (key == null) return null
        return try {
            val ctx = appContext
            // Without GET_META_DATA the returned ApplicationInfo carries no meta-data bundle.
            val ai = ctx.packageManager.getApplicationInfo(
                ctx.packageName,
                PackageManager.GET_META_DATA,
            )
            // Non-string values are stringified, so numeric meta-data 12345 becomes "12345"; a
            // missing bundle throws and is caught below, giving null.
            ai.metaData.get(key)?.toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Guards run in order: no activity, already initialized, then missing credentials; each one
     * returns and leaves telephonyApi as it was.
     */
    private fun initTelephony() {
        val act = activity ?: return
        if (telephonyApi != null) return

        // Both credentials are read from manifest meta-data and trimmed, so whitespace-only values
        // count as missing.
        val appId = readMetaData("TELEPHONY_APP_ID")?.trim().orEmpty()
        val accessKey = readMetaData("TELEPHONY_ACCESS_KEY")?.trim().orEmpty()

        // With either credential missing telephonyApi stays null, so requireApi answers NOT_READY
        // until a rebuilt app supplies them.
        if (appId.isEmpty() || accessKey.isEmpty()) {
            Log.e(TAG, "通话服务凭证未配置：请在宿主 android/secrets.properties 填写 " +
                "TELEPHONY_APP_ID / TELEPHONY_ACCESS_KEY 后重新构建")
            return
        }

        val api = CallApi.getInstance(appContext)
        // The instance is stored before initTelephonyService runs, so callbacks during init can
        // use it. It is cleared again when the status is not 1 or the call throws, so a later
        // call retries init.
        telephonyApi = api

        try {
            Log.d(TAG, "开始初始化通话服务")
            // The current activity and this plugin as status listener are handed to the SDK, so
            // service callbacks can fire during this call.
            val status = api.initTelephonyService(appId, accessKey, act, this)
            Log.d(TAG, "通话服务初始化结果: $status")
            // Only status 1 counts as success; the pending local number and the device info are
            // handled only then.
            if (status == 1) {
                Log.d(TAG, "通话服务初始化成功")
                applyLocalPhoneNumber()
                queryDeviceInfo()
            } else {
                Log.e(TAG, "通话服务初始化失败: $status")
                telephonyApi = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化通话服务时发生异常: ${e.message}")
            e.printStackTrace()
            telephonyApi = null
        }
    }

    private fun postCallState(state: Int) {
        // Posted so the channel is always called on the main thread, whatever thread the SDK
        // callback ran on.
        mainHandler.post { sendCallState(this, state) }
    }

    private fun postSms(sender: String?, content: String?) {
        mainHandler.post { sendSms(this, sender, content) }
    }

    private fun postDeviceInfo(info: CallApi.UsbDeviceInfo?) {
        // A null info is not forwarded, so Dart never receives an empty device-info map.
        if (info == null) {
            Log.e(TAG, "queryUsbDeviceInfo onSuccess but info is null")
            return
        }
        mainHandler.post { sendDeviceInfo(this, info) }
    }

    private fun postBadgeCount(missedCallCount: Int, unreadSmsCount: Int) {
        mainHandler.post { sendBadgeCount(this, missedCallCount, unreadSmsCount) }
    }

    private fun postCallEvent(event: String) {
        mainHandler.post { sendCallEvent(this, event) }
    }

    private fun postFotaProgress(progress: Int) {
        mainHandler.post { sendFotaProgress(this, progress) }
    }

    private fun postFotaSuccess() {
        mainHandler.post { sendFotaSuccess(this) }
    }

    private fun postFotaFailure(error: String?) {
        mainHandler.post { sendFotaFailure(this, error) }
    }

    // endregion

    private companion object {
        /**
         * Log tag shared by the plugin and all companion helpers.
         */
        private const val TAG = "PandaWanderCallPlugin"

        /**
         * The send helpers take the plugin as a parameter and read its channel at send time, so a
         * channel cleared meanwhile makes them do nothing; failures are logged and never thrown
         * back into the handler.
         */
        private fun sendCallState(plugin: NativeCallPlugin, state: Int) {
            try {
                // The timestamp is taken when the posted block runs on the main thread, not when
                // the SDK reported the state.
                plugin.channel?.invokeMethod(
                    "onNativeCallStateChanged",
                    mapOf("state" to state, "timestamp" to System.currentTimeMillis()),
                )
                Log.d(TAG, "已主动通知 Flutter 端通话服务状态: $state")
            } catch (e: Exception) {
                Log.e(TAG, "主动通知 Flutter 端通话服务状态失败: ${e.message}")
            }
        }

        private fun sendSms(plugin: NativeCallPlugin, sender: String?, content: String?) {
            try {
                // Sender and content may be null and are sent to Dart as nulls.
                plugin.channel?.invokeMethod(
                    "onSMSMessageReceived",
                    mapOf(
                        "sender" to sender,
                        "content" to content,
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            } catch (e: Exception) {
                Log.e(TAG, "主动通知 Flutter 端短信状态失败: ${e.message}")
            }
        }

        private fun sendDeviceInfo(plugin: NativeCallPlugin, info: CallApi.UsbDeviceInfo) {
            try {
                // Map keys match the SDK field names except "hardwareAppVersion", which is filled
                // from custAppVersion.
                plugin.channel?.invokeMethod(
                    "onDeviceInfoReceived",
                    mapOf(
                        "manufacturerName" to info.manufacturerName,
                        "productName" to info.productName,
                        "vendorId" to info.vendorId,
                        "productId" to info.productId,
                        "deviceId" to info.deviceId,
                        "deviceName" to info.deviceName,
                        "uid" to info.uid,
                        "imsi" to info.imsi,
                        "usageDurationMs" to info.usageDurationMs,
                        "usageDurationHms" to info.usageDurationHms,
                        "alldeviceDurationMs" to info.alldeviceDurationMs,
                        "alldeviceDurationHms" to info.alldeviceDurationHms,
                        "imei" to info.imei,
                        "brand" to info.brand,
                        "model" to info.model,
                        "hardwareVersion" to info.hardwareVersion,
                        "hardwareAppVersion" to info.custAppVersion,
                    ),
                )
                Log.d(TAG, "已通知 Flutter Device Info imei=${info.imei} version=${info.hardwareVersion}")
            } catch (e: Exception) {
                Log.e(TAG, "主动通知 Flutter Device Info 失败: ${e.message}")
            }
        }

        private fun sendPinStatus(plugin: NativeCallPlugin, status: Int, pin: String) {
            try {
                // The PIN is sent exactly as the SDK reported it.
                plugin.channel?.invokeMethod("onPinStatusChange", mapOf("status" to status, "pin" to pin))
            } catch (e: Exception) {
                Log.e(TAG, "通知 Flutter PIN 状态失败: ${e.message}")
            }
        }

        private fun sendBadgeCount(plugin: NativeCallPlugin, missedCallCount: Int, unreadSmsCount: Int) {
            try {
                // Both counts are sent together, so Dart always receives a consistent pair.
                plugin.channel?.invokeMethod(
                    "onBadgeCountChanged",
                    mapOf("missedCallCount" to missedCallCount, "unreadSmsCount" to unreadSmsCount),
                )
                Log.d(TAG, "已通知 Flutter 未读角标: 未接来电=$missedCallCount, 未读短信=$unreadSmsCount")
            } catch (e: Exception) {
                Log.e(TAG, "通知 Flutter 角标失败: ${e.message}")
            }
        }

        private fun sendCallEvent(plugin: NativeCallPlugin, event: String) {
            try {
                plugin.channel?.invokeMethod("onCallEvent", mapOf("event" to event))
            } catch (e: Exception) {
                Log.e(TAG, "主动通知 Flutter 端通话事件失败: ${e.message}")
            }
        }

        private fun sendFotaProgress(plugin: NativeCallPlugin, progress: Int) {
            try {
                plugin.channel?.invokeMethod("onFotaProgress", mapOf("progress" to progress))
            } catch (e: Exception) {
                Log.e(TAG, "通知 Flutter FOTA 进度失败: ${e.message}")
            }
        }

        private fun sendFotaSuccess(plugin: NativeCallPlugin) {
            try {
                // The success event carries no arguments.
                plugin.channel?.invokeMethod("onFotaSuccess", null)
            } catch (e: Exception) {
                Log.e(TAG, "通知 Flutter FOTA 成功失败: ${e.message}")
            }
        }

        private fun sendFotaFailure(plugin: NativeCallPlugin, error: String?) {
            try {
                // A null error becomes an empty string, so Dart always receives a string under
                // "error".
                plugin.channel?.invokeMethod("onFotaFailure", mapOf("error" to (error ?: "")))
            } catch (e: Exception) {
                Log.e(TAG, "通知 Flutter FOTA 失败失败: ${e.message}")
            }
        }
    }
}
