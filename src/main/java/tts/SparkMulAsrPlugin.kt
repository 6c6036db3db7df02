/*
 * Bridges Flutter method and event channels to live speech recognition over a WebSocket. A start
 * call opens the socket and begins 16 kHz mono 16-bit microphone capture on one background thread,
 * which streams 1280-byte PCM chunks as JSON frames carrying Base64 audio. Chunks read before the
 * socket opens are queued and flushed once it opens; the first frame carries the recognition
 * parameters and the last frame marks the end of the stream. Server messages are decoded into
 * segments keyed by sequence number, joined in order, and pushed to Flutter with status, volume
 * and error events. A session counter, bumped on every start, makes callbacks and read loops of an
 * older session drop out, while atomic flags and one lock coordinate the capture thread, socket
 * callbacks and main thread.
 */
package tts

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class SparkMulAsrPlugin(private val context: Context) : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Assigned in onAttachedToEngine, so onDetachedFromEngine must only run after an attach.
     */
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel

    /**
     * Null while Flutter has no listener; events emitted then are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Credentials come from "initialize"; empty strings are still used if it was never called.
     */
    private var appId: String = ""
    private var apiKey: String = ""
    private var apiSecret: String = ""
    /**
     * Empty means no "ln" entry is added to the first frame's parameters.
     */
    private var language: String = ""

    private val httpClient = OkHttpClient()
    /**
     * A single thread, so a new session's read loop waits until the previous loop notices the
     * changed session id or stop flag and returns.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private var webSocket: WebSocket? = null
    private var audioRecord: AudioRecord? = null

    /**
     * Cleared by stopListening for a graceful end: the read loop exits, flushes and sends the end
     * frame.
     */
    private val isRecording = AtomicBoolean(false)
    /**
     * Hard stop: suppresses further frames, responses and error events until the next start resets
     * it.
     */
    private val isStopped = AtomicBoolean(false)
    private val isConnected = AtomicBoolean(false)
    private val firstFrameSent = AtomicBoolean(false)
    /**
     * Once set, sendFrame sends nothing more for this session.
     */
    private val isLastSent = AtomicBoolean(false)
    /**
     * Set when a final result arrives so a later socket failure is not reported as an error.
     */
    private val isDone = AtomicBoolean(false)

    /**
     * Guarded by lock; each chunk is 1280 bytes, i.e. 640 samples or 40 ms at 16 kHz, so the
     * 50-chunk cap keeps about 2 seconds of audio.
     */
    private val pendingAudio = ArrayDeque<ByteArray>()
    /**
     * Maps segment sequence number to its text; a repeated number replaces that segment's earlier
     * text.
     */
    private val segmentResults = linkedMapOf<Int, String>()
    private val lock = Any()

    /**
     * Written into each payload's "seq"; reset per session and advanced only by buildFrame.
     */
    private var frameSeq = 0
    /**
     * Each socket callback and read loop captures the value current at its start and compares it
     * against this field.
     */
    private var sessionId = 0

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(binding.binaryMessenger, "com.cmcc.pandawander/iflytek_spark_mul_asr_methods")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "com.cmcc.pandawander/iflytek_spark_mul_asr_events")
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopSession()
        executor.shutdown()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                // Missing arguments become empty strings, and the reply is true only when all
                // three are non-empty.
                appId = call.argument<String>("appId") ?: ""
                apiKey = call.argument<String>("apiKey") ?: ""
                apiSecret = call.argument<String>("apiSecret") ?: ""
                result.success(appId.isNotEmpty() && apiKey.isNotEmpty() && apiSecret.isNotEmpty())
            }

            "startListening" -> {
                // Only checks the permission; requesting it is left to the caller.
                if (!hasRecordPermission()) {
                    result.error("PERMISSION_DENIED", "麦克风权限被拒绝", null)
                    return
                }
                language = call.argument<String>("ln").orEmpty()
                val started = startListening()
                if (started) {
                    result.success(true)
                } else {
                    result.error("START_SPEECH_FAILED", "start spark mul asr failed", null)
                }
            }

            "stopListening" -> {
                // The socket stays open after this so the final result can still arrive; contrast
                // with cancelListening, which drops the session at once.
                stopCapture()
                result.success(true)
            }

            "cancelListening" -> {
                stopSession()
                result.success(true)
            }

            "dispose" -> {
                stopSession()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    private fun startListening(): Boolean {
        // The id is bumped before stopSession so callbacks from the old socket already see a
        // mismatch and ignore themselves.
        val currentSession = ++sessionId
        stopSession()
        // stopSession just set these flags, so they are reset for the new session.
        isStopped.set(false)
        isLastSent.set(false)
        isDone.set(false)
        isConnected.set(false)
        firstFrameSent.set(false)
        frameSeq = 0
        synchronized(lock) {
            pendingAudio.clear()
            segmentResults.clear()
        }

        // The URL returned here is the one the socket connects to; it is built from the host, path
        // and stored credentials.
        val signedUrl = XfyunSigner.buildWsUrl(
            "wss://iat.cn-huabei-1.xf-yun.com/v1",
            "iat.cn-huabei-1.xf-yun.com",
            "/v1",
            apiKey,
            apiSecret
        )

        // The connection opens asynchronously while capture starts below, so early chunks land in
        // pendingAudio.
        webSocket = httpClient.newWebSocket(
            Request.Builder().url(signedUrl).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(lock) {
                        isConnected.set(true)
                        emit("status", true)
                        // Drains chunks captured before the connection opened; the JVM lock is
                        // reentrant, so sendFrame can take it again inside.
                        flushPending()
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Messages belonging to an earlier session are discarded.
                    if (currentSession == sessionId) {
                        handleResponse(text)
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    isConnected.set(false)
                }

                override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                    isConnected.set(false)
                    // Failures of an older session or after stop/finish are ignored
                    if (currentSession != sessionId || isStopped.get() || isDone.get()) {
                        return
                    }
                    emit("error", throwable.message ?: "websocket failure")
                    // Stops the read loop and frees the microphone for the current session only.
                    isRecording.set(false)
                    releaseRecorder(audioRecord)
                }
            }
        )

        val minBufferSize = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // A non-positive size is an error code from the platform, not a usable buffer size.
        if (minBufferSize <= 0) {
            emit("error", "无法初始化麦克风")
            webSocket?.cancel()
            webSocket = null
            return false
        }

        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBufferSize, 1280 * 4)
        )

        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            emit("error", "无法初始化麦克风")
            webSocket?.cancel()
            webSocket = null
            return false
        }

        audioRecord = recorder
        // Set before the loop is submitted, since the loop's condition checks it on entry.
        isRecording.set(true)
        recorder.startRecording()
        executor.execute {
            readLoop(recorder, currentSession)
        }

        return true
    }

    private fun stopCapture() {
        isRecording.set(false)
    }

    /**
     * Sets isLastSent and clears the socket reference so any in-flight sendFrame returns early;
     * segmentResults is left as is until the next start clears it.
     */
    private fun stopSession() {
        isStopped.set(true)
        isRecording.set(false)
        isLastSent.set(true)
        isConnected.set(false)
        // cancel drops the connection immediately without a close handshake.
        webSocket?.cancel()
        webSocket = null
        audioRecord?.let { recorder ->
            releaseRecorder(recorder)
        }
        synchronized(lock) {
            pendingAudio.clear()
        }
    }

    private fun readLoop(recorder: AudioRecord, currentSession: Int) {
        val buffer = ByteArray(1280)
        try {
            while (isRecording.get() && !isStopped.get() && currentSession == sessionId) {
                // Blocks until audio is available; non-positive returns are skipped and the loop
                // re-checks its flags.
                val read = recorder.read(buffer, 0, buffer.size)
                if (read <= 0) {
                    continue
                }
                if (currentSession != sessionId) {
                    break
                }
                // The buffer is reused each pass, so a trimmed copy is sent or queued.
                val pcm = buffer.copyOf(read)
                // One volume event per chunk, roughly every 40 ms.
                emit("volume", computeVolume(pcm))
                if (isConnected.get() && currentSession == sessionId) {
                    sendFrame(pcm, false)
                } else if (currentSession == sessionId) {
                    // Buffer audio until the socket is open, keeping only the newest 50 chunks
                    synchronized(lock) {
                        if (currentSession != sessionId) {
                            return@synchronized
                        }
                        pendingAudio.addLast(pcm)
                        while (pendingAudio.size > 50) {
                            pendingAudio.removeFirst()
                        }
                    }
                }
            }
            // Reached after a stopListening-style end; if the queue had chunks, flushPending sends
            // the last as the end frame and the empty frame below is then ignored because
            // isLastSent is set.
            if (!isStopped.get() && currentSession == sessionId) {
                flushPending()
                sendFrame(ByteArray(0), true)
            }
        } catch (e: Exception) {
            Log.w("SparkMulAsr", "readLoop failed", e)
            if (!isStopped.get() && currentSession == sessionId) {
                emit("error", e.message ?: "录音失败")
            }
        } finally {
            // The recorder may also be released by stopSession or onFailure; releaseRecorder
            // tolerates repeated calls.
            releaseRecorder(recorder)
        }
    }

    private fun releaseRecorder(recorder: AudioRecord?) {
        recorder ?: return
        synchronized(lock) {
            // Identity check so releasing an old recorder never clears a newer session's recorder.
            if (audioRecord === recorder) {
                audioRecord = null
            }
            try {
                if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop()
                }
            } catch (_: Exception) {
            }
            try {
                recorder.release()
            } catch (_: Exception) {
            }
        }
    }

    private fun flushPending() {
        // Copies and clears under the lock so every queued chunk is taken exactly once even if
        // onOpen and the read loop both flush.
        val frames = synchronized(lock) {
            val buffered = ArrayList<ByteArray>(pendingAudio.size)
            buffered.addAll(pendingAudio)
            pendingAudio.clear()
            buffered
        }
        frames.forEachIndexed { index, bytes ->
            // If capture already stopped, the last buffered chunk ends the stream
            val isEnd = index == frames.lastIndex && !isRecording.get()
            // While capture is still running, every chunk goes out as an ordinary frame.
            sendFrame(bytes, isEnd)
            if (isEnd) {
                return
            }
        }
    }

    private fun sendFrame(audio: ByteArray, isEnd: Boolean) {
        val socket = webSocket ?: return
        if (isLastSent.get() || isStopped.get()) {
            return
        }
        synchronized(lock) {
            // Re-checked under the lock because onOpen's flush and the read loop can both reach
            // here.
            if (isLastSent.get()) {
                return
            }
            val status = when {
                // A stream that is both first and last is sent as a first frame followed by an empty end frame
                !firstFrameSent.get() && isEnd -> {
                    // Here the single chunk goes out with seq 0 and status 0, then an empty frame
                    // with seq 1 and status 2.
                    val singleFrame = buildFrame(audio, 0, includeParameter = true)
                    socket.send(singleFrame.toString())
                    socket.send(buildFrame(ByteArray(0), 2, includeParameter = false).toString())
                    firstFrameSent.set(true)
                    if (isEnd) isLastSent.set(true)
                    return
                }

                // Example: chunks A and B then stop: A is sent as status 0 with parameters, B as
                // status 1, and the empty end frame as status 2, with seq 0, 1 and 2.
                !firstFrameSent.get() -> 0
                isEnd -> 2
                else -> 1
            }
            // Parameters ride only on the first frame of a session.
            val frame = buildFrame(audio, status, includeParameter = !firstFrameSent.get())
            socket.send(frame.toString())
            firstFrameSent.set(true)
            if (isEnd) {
                isLastSent.set(true)
            }
        }
    }

    /**
     * Advances frameSeq as a side effect; every caller holds lock, so sequence numbers are not
     * skipped or duplicated.
     */
    private fun buildFrame(audio: ByteArray, status: Int, includeParameter: Boolean): JSONObject {
        val frame = JSONObject()
        frame.put("header", JSONObject().apply {
            put("app_id", appId)
            // The header status mirrors the payload status of the same frame.
            put("status", status)
        })
        if (includeParameter) {
            val iatParams = JSONObject().apply {
                put("domain", "slm")
                put("language", "mul_cn")
                put("accent", "mandarin")
                put("eos", 6000)
                put("result", JSONObject().apply {
                    put("encoding", "utf8")
                    put("compress", "raw")
                    put("format", "json")
                })
                if (language.isNotEmpty()) {
                    put("ln", language)
                }
            }
            frame.put("parameter", JSONObject().apply {
                put("iat", iatParams)
            })
        }
        frame.put("payload", JSONObject().apply {
            put("audio", JSONObject().apply {
                put("encoding", "raw")
                put("sample_rate", 16000)
                put("channels", 1)
                put("bit_depth", 16)
                put("seq", frameSeq)
                put("status", status)
                // NO_WRAP keeps line breaks out of the JSON string.
                put("audio", Base64.encodeToString(audio, Base64.NO_WRAP))
            })
        })
        frameSeq += 1
        return frame
    }

    /**
     * Runs on the socket's callback thread, not the main thread.
     */
    private fun handleResponse(text: String) {
        if (isStopped.get()) {
            return
        }
        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            emit("error", "解析消息失败")
            return
        }
        val header = json.optJSONObject("header") ?: return
        val code = header.optInt("code", -1)
        // A non-zero code is reported as an error and the message's segments are not recorded.
        if (code != 0) {
            emit("error", header.optString("message", "识别失败($code)"))
            return
        }

        val headerStatus = header.optInt("status", 0)
        // Messages lacking a header, payload or result are silently skipped.
        val payload = json.optJSONObject("payload") ?: return
        val result = payload.optJSONObject("result") ?: return
        val encodedText = result.optString("text")
        val decoded = parseJsonPayload(encodedText) ?: return
        val sn = decoded.optInt("sn", 0)
        val ls = decoded.optBoolean("ls", false)
        val wsText = extractText(decoded.optJSONArray("ws"))
        // Segments are keyed by sequence number and joined in order
        val displayText = synchronized(lock) {
            segmentResults[sn] = wsText
            // Keys are sorted so segment 2 arriving before segment 1 still displays as segment 1
            // followed by segment 2; the emitted text is the whole transcript so far.
            segmentResults.keys.sorted().joinToString("") { index ->
                segmentResults[index].orEmpty()
            }
        }

        val segmentStatus = result.optInt("status", 0)
        // Any of three signals counts as final: the decoded "ls" flag, result status 2 or header
        // status 2.
        val isFinal = ls || segmentStatus == 2 || headerStatus == 2
        emit("result", mapOf(
            "text" to displayText,
            "isFinal" to isFinal
        ))

        if (isFinal) {
            isDone.set(true)
            emit("status", false)
            // Close code 1000 is a normal closure; clearing the reference makes later sendFrame
            // calls return early.
            webSocket?.close(1000, "done")
            webSocket = null
        }
    }

    private fun parseJsonPayload(text: String): JSONObject? {
        if (text.isEmpty()) {
            return null
        }
        // The text may be Base64-encoded JSON or plain JSON
        val decoded = try {
            String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8)
        } catch (_: Exception) {
            text
        }
        val source = if (decoded.trim().startsWith("{")) decoded else text
        return try {
            JSONObject(source)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Concatenates every "w" word in every "cw" candidate list of every "ws" entry; for example
     * [{cw:[{w:"he"}]},{cw:[{w:"llo"}]}] gives "hello".
     */
    private fun extractText(ws: JSONArray?): String {
        ws ?: return ""
        val builder = StringBuilder()
        for (i in 0 until ws.length()) {
            val wsItem = ws.optJSONObject(i) ?: continue
            val cw = wsItem.optJSONArray("cw") ?: continue
            for (j in 0 until cw.length()) {
                val cwItem = cw.optJSONObject(j)
                builder.append(cwItem?.optString("w").orEmpty())
            }
        }
        return builder.toString()
    }

    // RMS level of 16-bit little-endian PCM, in the range 0..1
    private fun computeVolume(pcm16le: ByteArray): Double {
        var sum = 0.0
        var count = 0
        var index = 0
        // A trailing odd byte is ignored because each sample needs two bytes.
        while (index + 1 < pcm16le.size) {
            // The low byte is masked to 0..255 and the high byte shifted in; toShort keeps the low
            // 16 bits and restores the sign, so bytes 0x00, 0x80 give -32768.
            val sample = (pcm16le[index].toInt() and 0xFF) or (pcm16le[index + 1].toInt() shl 8)
            val value = sample.toShort().toInt()
            val normalized = value / 32768.0
            // Example: a chunk where every sample is 16384 normalizes to 0.5, so the RMS is 0.5.
            sum += normalized * normalized
            count += 1
            index += 2
        }
        if (count == 0) {
            // An empty chunk reports zero volume instead of dividing by zero.
            return 0.0
        }
        return sqrt(sum / count).coerceIn(0.0, 1.0)
    }

    private fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun emit(type: String, data: Any?) {
        // Posted to the main looper because Flutter event sinks must be called on the platform
        // thread; the sink is read when the post runs, so events pending at onCancel are dropped.
        mainHandler.post {
            eventSink?.success(mapOf("type" to type, "data" to data))
        }
    }
}
