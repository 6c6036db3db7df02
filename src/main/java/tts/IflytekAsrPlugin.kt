/*
 * Bridges Flutter to a cloud speech recognizer: Dart calls arrive on a method channel, and
 * recognition progress goes back as events on an event channel. onAttachedToEngine creates both
 * channels and the recognizer, so it must run before any call reaches onMethodCall.
 * "startListening" configures the recognizer and registers a listener whose callbacks wrap each
 * update as a type/data map and post it to the main looper for the sink the Dart side subscribed
 * with. Results are kept by sequence number, so corrected segments can replace earlier ones before
 * the full text is sent again.
 */
package tts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechRecognizer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The context is used for the microphone permission check and for creating the recognizer.
 */
class IflytekAsrPlugin(private val context: Context) : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Holds parseResult, which needs no plugin state.
     */
    companion object ResultParser {
        // 解析语音识别结果
        fun parseResult(json: String): String {
            // Concatenates the first candidate word of every "ws" entry, e.g.
            // {"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]} gives "你好". Any parse failure is
            // logged and swallowed, so the text appended before the failure is returned, possibly
            // an empty string.
            val ret = StringBuffer()
            try {
                val tokener = JSONTokener(json)
                val joResult = JSONObject(tokener)
                val words = joResult.getJSONArray("ws")
                for (i in 0 until words.length()) {
                    var word = words.getJSONObject(i)
                    val items = word.getJSONArray("cw")
                    // Only index 0 of "cw" is read; an empty "cw" array throws and stops parsing
                    // at that word.
                    val obj = items.getJSONObject(0)
                    ret.append(obj.getString("w"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ret.toString()
        }
    }

    /**
     * These lateinit fields are set only in onAttachedToEngine; touching them earlier throws.
     */
    lateinit private var methodChannel: MethodChannel
    lateinit private var eventChannel: EventChannel
    /**
     * Null until Dart listens and again after it cancels; sendToSink drops events while it is
     * null.
     */
    private var eventSink: EventChannel.EventSink? = null
    lateinit private var speechRecognizer: SpeechRecognizer
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Built as a LinkedHashMap, so iteration follows insertion order and the merged text reads in
     * the order segments first arrived; overwriting an existing key keeps its position.
     */
    private val results: HashMap<String, String> = LinkedHashMap()

    private var transcript = ""
    private var partialResult = ""
    private var lastResult = ""

    /**
     * These defaults are also used whenever startListening omits an argument.
     */
    private var language = "en_us"
    private var domain = "iat"
    private var accent = "mandarin"

    // 判断是否有麦克风权限
    private fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Cancels any session before destroying the recognizer, then detaches the stream handler and
     * drops the sink, so events still queued on the handler are discarded.
     */
    private fun release() {
        speechRecognizer.cancel()
        speechRecognizer.destroy()
        eventChannel.setStreamHandler(null)
        eventSink = null

    }

    // 在主线程向事件通道发送事件
    private fun postEvent(type: String, data: Any) {
        // The sink is checked when the event is delivered on the main thread, not when it is
        // posted.
        handler.post { sendToSink(type, data) }
    }

    private fun sendToSink(type: String, data: Any) {
        if (eventSink != null) {
            // Events are "volume" with an Int, "status" with true at speech start and false at
            // speech end, "result" with a map of text and isFinal, and "error" with the error
            // description.
            val event: Map<String?, Any?> = mapOf<String?, Any?>(
                    "type" to type,
                    "data" to data
            )
            eventSink?.success(event)
        }
    }

    // 取消识别
    fun cancelRecognition() {
        speechRecognizer.cancel() // 取消本次Recognizer
    }

    // 停止识别
    fun stopRecognition() {
        speechRecognizer.stopListening() // 停止录音
    }
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.cmcc.pandawander/iflytek_asr_methods")
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.cmcc.pandawander/iflytek_asr_events")

        // Created once per attachment and reused by every startListening call.
        speechRecognizer = SpeechRecognizer.createRecognizer(context, null)

        // The stream handler only records or clears the sink; listening on the Dart side does not
        // start recognition.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        // The method handler is removed first, so no further calls are delivered to a recognizer
        // that is being destroyed.
        release()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                try {
                    // Only reports success, since attaching already created the recognizer.
                    result.success(true)
                } catch (e: java.lang.Exception) {
                    Log.e("XFAsrPlugin", e.toString())
                }

            }
            "startListening" -> {
                // Checked before any parameter changes, so a denied request leaves the previous
                // configuration untouched.
                if (hasRecordPermission() == false) {
                    result.error("PERMISSION_DENIED", "麦克风权限被拒绝", null)
                    return
                }

                // Missing arguments fall back to the defaults, not to the previous session's
                // values.
                language = call.argument<String>("language")?: "en_us"
                accent = call.argument<String>("accent")?: "mandarin"
                domain = call.argument<String>("domain")?: "iat"

                // 清空语法和主题参数
                speechRecognizer.setParameter("cloud_grammar", null)
                speechRecognizer.setParameter("subject", null)
                // 设置返回结果为JSON格式
                speechRecognizer.setParameter("result_type", "json")
                // 设置识别引擎
                speechRecognizer.setParameter("engine_type", "cloud")
                // 设置识别语言
                speechRecognizer.setParameter("language", language)
                // 设置识别领域
                speechRecognizer.setParameter("domain", domain)
                // 设置区域
                speechRecognizer.setParameter("accent", accent)
                // 设置语音前端点
                speechRecognizer.setParameter("vad_bos", "4000")
                // 设置语音后端点
                speechRecognizer.setParameter("vad_eos", "1000")
                // 设置标点符号
                speechRecognizer.setParameter("asr_ptt", "1")
                // 设置听写结果动态修正
                speechRecognizer.setParameter("asr_dwa", "wpgs")

                // 每次开始录音后，将结果清空
                results.clear()
                
                // 开始听写
                val ret = speechRecognizer.startListening(object : RecognizerListener {
                    override fun onVolumeChanged(volume: Int, data: ByteArray) {
                        // 音量变化回调
                        postEvent("volume",  volume)
                    }

                    override fun onBeginOfSpeech() {
                        // 开始说话回调
                        postEvent("status",  true)
                    }
        
                    override fun onEndOfSpeech() {
                        // 结束说话回调
                        postEvent("status",  false)
                    }
        
                    override fun onResult(recognizerResult: RecognizerResult?, isLast: Boolean) {
                        if (recognizerResult == null) {
                            return
                        }
        
                        // The same string is parsed twice: once for the text, once for the
                        // sequence fields.
                        val curStr = recognizerResult.getResultString()
                        val text = parseResult(curStr)

                        var sn: String?= null
                        var pgs: String? = null
                        var rg: String? = null
                        try {
                            val resultJson = JSONObject(curStr)
                            // optString returns "" for missing keys, so sn stays null only when
                            // parsing threw, and in that case the segment is dropped.
                            sn = resultJson.optString("sn")
                            pgs = resultJson.optString("pgs")
                            rg = resultJson.optString("rg")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        // 合并识别结果
                        if (sn != null) {
                            // 如果pgs为rpl，清除rg范围内的结果
                            if (pgs == "rpl" && rg != null && !rg.isEmpty()) {
                                try {
                                    // Turns rg into two bounds, e.g. "[2,3]" becomes "2,3", then
                                    // [2, 3], removing keys "2" and "3". If there are not exactly
                                    // two numbers, nothing is removed; a non-number logs a
                                    // warning, and the new segment is still stored.
                                    val rgList = rg.replace("[", "").replace("]", "").split(",").map { it.trim().toInt() }
                                    if (rgList.size == 2) {
                                        val startRg = rgList[0]
                                        val endRg = rgList[1]
                                        for (removeSn in startRg..endRg) {
                                            results.remove(removeSn.toString())
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.w("XFAsrPlugin", "Failed to parse dynamic range rg=$rg", e)
                                }
                            }
                            // Example: with {"1":"今天","2":"天汽"}, a result with sn "3", pgs "rpl",
                            // rg "[2,2]" and text "天气" removes "2" and stores "3", giving "今天天气".
                            results[sn] = text

                            // The whole transcript is rebuilt and sent on each result, not just
                            // the new segment.
                            val resultBuffer = StringBuffer()
                            for (key in results.keys) {
                                resultBuffer.append(results[key])
                            }

                            postEvent("result",  mapOf("text" to resultBuffer.toString(), "isFinal" to isLast))
                        }
                    }
        
                    override fun onError(error: com.iflytek.cloud.SpeechError) {
                        postEvent("error",  error.getErrorDescription()) 
                    }
        
                    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, data: Bundle?) { }
        
                }) 
                // A non-zero return code means the session did not start, so Dart gets an error
                // instead of success.
                if (ret != 0) {
                    result.error("START_SPEECH_FAILED", "start speech failed", null)
                    return
                }
                result.success(true)
            }
            "stopListening" -> {
                stopRecognition()
                result.success(true)
            }
            "cancelListening" -> {
                cancelRecognition()
                result.success(true)
            }
            "dispose" -> {
                // Only acknowledges the call; the recognizer stays alive until the engine
                // detaches.
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
