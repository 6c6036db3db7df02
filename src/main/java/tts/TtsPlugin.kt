/*
 * Connects Flutter method and event channels to a streaming speech-synthesis WebSocket and passes
 * the audio chunks it returns to a TtsPlayer. A startTts call clears the previous session, opens a
 * freshly signed socket, queues the text until the socket opens, and then sends it as one JSON
 * frame. Incoming messages are parsed on the main thread, and their audio goes to the player.
 * Player state changes and socket lifecycle changes become "status" and "error" events sent to
 * Dart. Every socket callback hops onto the main looper and is dropped unless it comes from the
 * current webSocket, so connected, pendingTexts and webSocket are only changed on that thread.
 */
package tts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The plugin is its own TtsPlayer listener, so the player created below reports its state back
 * through onStateChanged.
 */
class TtsPlugin(private val context: Context) :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    TtsPlayer.PlaybackListener {

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Stays null until Dart starts listening, and onCancel sets it back to null; while it is null,
     * dispatchEvent drops events silently.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var webSocket: WebSocket? = null
    private var httpClient: OkHttpClient? = null
    /**
     * Becomes true only in onOpen for the current socket; while it is false, sendTextFrame queues
     * text instead of sending it.
     */
    private var connected = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * These stay empty until initialize sets them; connectWebSocket signs the URL with apiKey and
     * apiSecret, and appId goes into each frame header.
     */
    private var appId = ""
    private var apiKey = ""
    private var apiSecret = ""
    private var wsUrl = "wss://cbm01.cn-huabei-1.xf-yun.com/v1/private/mcd9m97e6"
    /**
     * Holds texts sent before the socket opens; onOpen sends only the first entry and then removes
     * it.
     */
    private val pendingTexts = mutableListOf<String>()
    /**
     * Every frame uses the next value, and cleanup and startSynthesis reset it, so the first frame
     * of a session carries seq 0.
     */
    private val seqCounter = AtomicInteger(0)
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a delayed close that is still
     * pending.
     */
    private val closeRunnable = Runnable { closeAfterPlayback() }

    private var voice = "x5_lingyuyan_flow"
    /**
     * Speed starts at 70 until setTtsConfig runs; that call uses 50 when no speed argument is
     * given.
     */
    private var speed = 70
    private var volume = 50
    private var pitch = 50
    private var oralLevel = "mid"
    private val player = TtsPlayer(this)

    // 超时：读/写 60 秒，连接/调用 30 秒；失败重试；协议 HTTP/2、HTTP/1.1
    private fun OkHttpClient.Builder.configureHttpClient() = apply {
        val timeout = 60L
        readTimeout(timeout, TimeUnit.SECONDS)
        writeTimeout(timeout, TimeUnit.SECONDS)
        connectTimeout(30, TimeUnit.SECONDS)
        callTimeout(30, TimeUnit.SECONDS)
        retryOnConnectionFailure(true)
        // 优先使用HTTP/2
        protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
    }

    /**
     * Always queues the event on the main looper, even when already on it, so events reach the
     * sink on the main thread in the order they were posted.
     */
    private fun postEvent(type: String, data: Any?) {
        handler.post { dispatchEvent(type, data) }
    }

    private fun dispatchEvent(type: String, data: Any?) {
        val event = mapOf("type" to type, "data" to data)
        Log.v(TAG, "发送事件: $event")
        eventSink?.success(event)
    }

    /**
     * Only PLAYING, COMPLETED and ERROR produce events, and the last two also schedule the socket
     * close; every other state is only logged.
     */
    override fun onStateChanged(state: PlaybackState, message: String?) {
        Log.v(TAG, "onPlaybackStateChanged state $state" + " message: $message")
        when (state) {
            PlaybackState.PLAYING -> {
                postEvent("status", "playing")
            }

            PlaybackState.COMPLETED -> {
                postEvent("status", "completed")
                // 播放完成后主动关闭 WebSocket 连接（正常关闭，不触发错误事件）
                scheduleSocketClose()
            }

            PlaybackState.ERROR -> {
                scheduleSocketClose()
                postEvent("status", "error")
            }
            else ->{
                Log.v(TAG, "state $state")
            }
        }
    }

    /**
     * The field is set to null right after close, so the identity checks in the listener ignore
     * this socket's later onClosed; the player and any pending closeRunnable are left untouched.
     */
    fun cleanupResources() {
        Log.v(TAG, "开始清理资源")
        webSocket?.let {
            try {
                it.close(1000, "错误清理")
            } catch (e: Exception) {
                Log.w(TAG, "关闭WebSocket时出错: ${e.message}")
            }
            webSocket = null
        }
        pendingTexts.clear()
        connected = false
        seqCounter.set(0)
        Log.v(TAG, "资源清理完成")
    }

    // 延迟关闭 WebSocket 连接
    fun scheduleSocketClose() {
        Log.v(TAG, "播放完成，主动关闭 WebSocket 连接")
        // 延迟 500 毫秒关闭
        handler.removeCallbacks(closeRunnable)
        handler.postDelayed(closeRunnable, 500)
    }

    /**
     * Runs on the main thread through the handler and posts "disconnected" even when webSocket was
     * already null.
     */
    private fun closeAfterPlayback() {
        webSocket?.let {
            try {
                it.close(1000, "播放完成，正常关闭")
                Log.v(TAG, "WebSocket 连接已关闭")
            } catch (e: Exception) {
                Log.w(TAG, "关闭WebSocket时出错: ${e.message}")
            }
            webSocket = null
        }
        connected = false
        pendingTexts.clear()
        seqCounter.set(0)
        // 发送连接断开状态，但不触发错误
        postEvent("status", "disconnected")
    }

    /**
     * The order matters: playback stops and the socket closes first, then session state is
     * cleared, then the dispatcher executor shuts down; with httpClient set to null, a later
     * connectWebSocket builds a new client.
     */
    private fun releaseResources() {
        stopPlayback()
        cleanupResources()
        // 关闭 HTTP 客户端调度器的线程池
        httpClient?.dispatcher?.executorService?.shutdown()
        httpClient = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        // Events only flow while Dart has an active listener on the event channel.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    /**
     * Handlers are unregistered before releasing, so no new calls can arrive while the socket and
     * client are being torn down.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        releaseResources()
    }

    /**
     * Each branch answers result exactly once; unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {

                // A missing argument becomes an empty string, and the values are stored even when
                // the check below fails.
                appId = call.argument("appId") ?: ""
                apiKey = call.argument("apiKey") ?: ""
                apiSecret = call.argument("apiSecret") ?: ""
                if (appId.isEmpty() || apiKey.isEmpty() || apiSecret.isEmpty()) {
                    result.error("INVALID_PARAMETERS", "参数不能为空", null)
                } else {
                    result.success(true)
                }
            }

            "startTts" -> {
                val text = call.argument<String>("text").orEmpty()
                val textId = call.argument<String>("textId").orEmpty()
                // Both text and textId must be non-empty, or the call fails with INVALID_TEXT
                // before any socket is opened.
                if (text.isEmpty() || textId.isEmpty()) {
                    result.error("INVALID_TEXT", "文本不能为空", null)
                } else {
                    startSynthesis(textId, text, result)
                }
            }

            "setTtsConfig" -> {
                // Any missing argument falls back to its default; the values are read when
                // sendTextFrame builds the next frame, even one that is still queued.
                voice = call.argument<String>("vcn") ?: "x5_lingyuyan_flow"
                speed = call.argument<Int>("speed") ?: 50
                volume = call.argument<Int>("volume") ?: 50
                pitch = call.argument<Int>("pitch") ?: 50
                oralLevel = call.argument<String>("oralLevel") ?: "mid"
                Log.v(TAG, "setTtsConfig vcn=$voice, speed=$speed, volume=$volume, pitch=$pitch, oralLevel=$oralLevel")

                result.success(true)
            }

            "stopTts" -> {
                // Replies true right away; stopPlayback sends no event.
                stopPlayback()
                result.success(true)
            }

            "dispose" -> {
                releaseResources()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * A nonzero header code, or any parse failure, goes through the same path: state cleared,
     * player stopped as an error, "error" event sent. A message with no header skips the code
     * check, because optInt returns 0 when the field is absent.
     */
    fun handleSocketMessage(message: String) {
        try {
            val json = JSONObject(message)
            val header = json.optJSONObject("header")
            val payload = json.optJSONObject("payload")

            // 检查错误码
            if (header != null) {
                val code = header.optInt("code")
                if (code != 0) {
                    // Error path: session state is cleared, the player stops with fromError = true,
                    // and Dart gets an "error" event.
                    val errorMsg = "TTS错误: code=$code, message=${header.optString("message", "未知错误")}"
                    Log.e(TAG, errorMsg)
                    // 错误清理
                    cleanupResources()
                    player.stop(fromError = true)
                    postEvent("error", errorMsg)
                    return
                }
            }

            if (payload == null) {
                Log.v(TAG, "WebSocket消息中没有payload字段")
                return
            }

            // For example, {"audio":"AAA=","status":2} reaches the player as onAudioData(2,
            // "AAA=") with the data still Base64-encoded; missing fields become "" and 0.
            val audio = payload.optJSONObject("audio")
            if (audio != null) {
                val audioData = audio.optString("audio", "")
                val status = audio.optInt("status", 0)

                Log.v(TAG, "收到音频数据: status=$status, dataLength=${audioData.length}")

                player.onAudioData(status, audioData)
            } else {
                Log.v(TAG, "payload中没有audio字段")
            }
        } catch (e: Exception) {

                Log.e(TAG, "处理WebSocket消息时出错: ${e.message}")
                // 错误清理
                cleanupResources()
                player.stop(fromError = true)
                postEvent("error", "WebSocket handle message error: ${e.message}")

        }
    }

    /**
     * Any earlier socket is closed and detached first, so its late callbacks fail the identity
     * check; each call also builds a new OkHttpClient and replaces httpClient.
     */
    fun connectWebSocket() {
        webSocket?.close(1000, "重新连接")
        webSocket = null
        connected = false

        val signedUrl = XfyunSigner.buildWsUrl(
            url = wsUrl,
            host = "cbm01.cn-huabei-1.xf-yun.com",
            path = "/v1/private/mcd9m97e6",
            apiKey = apiKey,
            apiSecret = apiSecret
        )

        // 配置HTTP客户端支持HTTP/2
        httpClient = HttpClientFactory.newClient { configureHttpClient() }

        val request = Request.Builder()
            .url(signedUrl)
            .addHeader("Upgrade", "websocket")
            .addHeader("Connection", "Upgrade")
            .addHeader("Sec-WebSocket-Version", "13")
            .build()

        webSocket = httpClient?.newWebSocket(
            request,
            object : WebSocketListener() {
                // 连接建立
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    handler.post {
                        // Callbacks from a socket that was replaced or set to null are dropped;
                        // for example, after stopPlayback the old socket's onClosed posts nothing.
                        if (webSocket !== this@TtsPlugin.webSocket) return@post
                        connected = true
                        postEvent("status", "connected")

                        // Only the head of the queue is sent here; any further queued texts stay
                        // until cleanup clears them.
                        if (pendingTexts.isNotEmpty()) {
                            sendTextFrame(pendingTexts.first())
                            pendingTexts.removeAt(0)
                        }
                    }
                }

                // 收到文本消息
                override fun onMessage(webSocket: WebSocket, text: String) {
                    handler.post {
                        if (webSocket !== this@TtsPlugin.webSocket) return@post
                        handleSocketMessage(text)
                    }
                }

                // 连接关闭
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // OkHttp calls this on its own thread, so the logging happens there and the
                    // state changes happen on the main thread.
                    Log.v(TAG, "WebSocket连接关闭: code=$code, reason=$reason")
                    handler.post {
                        if (webSocket !== this@TtsPlugin.webSocket) return@post
                        connected = false

                        // 区分正常关闭和异常关闭
                        if (code == 1000) {
                            // 正常关闭，不发送错误事件
                            postEvent("status", "disconnected")
                        } else {
                            // 异常关闭，进行错误清理
                            Log.w(TAG, "WebSocket异常关闭，进行资源清理")
                            cleanupResources()
                            player.stop(fromError = true)
                            postEvent("error", "WebSocket连接异常关闭: code=$code, reason=$reason")
                        }
                    }
                }

                // 连接失败
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Unlike onClosed, a failure sends both an "error" event and a "disconnected"
                    // status.
                    Log.e(TAG, "WebSocket连接失败: ${t.message}")
                    handler.post {
                        if (webSocket !== this@TtsPlugin.webSocket) return@post
                        connected = false

                        // 错误清理
                        cleanupResources()
                        player.stop(fromError = true)
                        postEvent("error", "WebSocket连接失败: ${t.message}")
                        postEvent("status", "disconnected")
                    }
                }
            }
        )
    }

    /**
     * When called from startSynthesis, connected is still false because onOpen has not run yet, so
     * the text is queued and sent from onOpen.
     */
    fun sendTextFrame(text: String) {
        if (!connected) {
            pendingTexts.add(text)
            return
        }

        val payload = JSONObject().apply {
            put("header", JSONObject().apply {
                put("app_id", appId)
                put("status", 2)
            })
            put("parameter", JSONObject().apply {
                put("oral", JSONObject().apply {
                    put("oral_level", oralLevel)
                })
                put("tts", JSONObject().apply {
                    put("vcn", voice)
                    put("speed", speed)
                    put("volume", volume)
                    put("pitch", pitch)
                    put("bgs", 0)
                    put("reg", 0)
                    put("rdn", 0)
                    put("rhy", 0)
                    // Asks for raw PCM audio: mono, 16-bit, 24000 samples per second.
                    put("audio", JSONObject().apply {
                        put("encoding", "raw")
                        put("sample_rate", 24000)
                        put("channels", 1)
                        put("bit_depth", 16)
                        put("frame_size", 0)
                    })
                })
            })
            put("payload", JSONObject().apply {
                put("text", JSONObject().apply {
                    put("encoding", "utf8")
                    put("compress", "raw")
                    put("format", "plain")
                    put("status", 2)
                    put("seq", seqCounter.getAndIncrement())
                    // The text is UTF-8 encoded and then Base64-encoded on one line; "你好" is 6
                    // bytes, which gives 8 Base64 characters.
                    put("text", Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                })
            })
        }

        val payloadStr = payload.toString()
        Log.v(TAG, "发送TTS请求: $payloadStr")
        // The send is skipped when webSocket is null.
        webSocket?.send(payloadStr)
    }

    /**
     * The success reply only means the request has started; later failures reach Dart as "error"
     * events.
     */
    fun startSynthesis(textId: String, text: String, result: MethodChannel.Result) {
        try {
            // 清理之前的资源，确保状态干净
            handler.removeCallbacks(closeRunnable)
            cleanupResources()
            // 重置序列号
            seqCounter.set(0)

            connectWebSocket()
            sendTextFrame(text)
            // The player is started right after the text is queued, before any audio arrives.
            player.startPcm()
            result.success(true)
        } catch (ex: Exception) {
            Log.e(TAG, "启动TTS失败: ${ex.message}")
            // 错误清理
            cleanupResources()
            player.stop(fromError = true)
            result.error("START_FAILED", "启动TTS失败: ${ex.message}", null)
        }
    }

    /**
     * User stop: the player stops with fromError = false, and no event is posted here.
     */
    fun stopPlayback() {
        // Setting webSocket to null makes the listener ignore this socket's onClosed, so a user
        // stop produces no "disconnected" or error event.
        webSocket?.close(1000, "用户停止TTS")
        webSocket = null
        connected = false
        pendingTexts.clear()
        player.stop(fromError = false)
    }

    companion object {
        private const val TAG = "TtsPlugin"
        private const val METHOD_CHANNEL = "com.cmcc.pandawander/iflytek_tts_methods"
        private const val EVENT_CHANNEL = "com.cmcc.pandawander/iflytek_tts_events"
    }
}
