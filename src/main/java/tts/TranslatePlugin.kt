/*
 * Bridges a Flutter method channel to an HTTP text-translation service. An "initialize" call
 * stores three credentials. Each later "startTrans" call uses them in translate, which builds a
 * JSON body holding the app id, the language pair and the Base64 text, has XfyunSigner sign it
 * into headers, and posts it asynchronously. ResultCallback turns the network outcome into one
 * channel reply on the main looper: either a JSON string with from, to, src and dst, or an error
 * code. Credentials are plain mutable fields, so translate uses whatever the last initialize
 * stored, including empty strings if initialize was never called or was rejected.
 */
package tts

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class TranslatePlugin(private val context: Context) : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * These start empty and are overwritten by every "initialize" call, even one that is then
     * rejected for an empty value.
     */
    private var appId: String = ""
    private var apiKey: String = ""
    private var apiSecret: String = ""

    /**
     * host and path are signed, while transUrl is where the request goes, so changing one without
     * the others makes the signed request line differ from the request actually sent.
     */
    private val transUrl = "https://ntrans.xfyun.cn/v2/ots"
    private val host = "ntrans.xfyun.cn"
    private val path = "/v2/ots"

    /**
     * The block sets a 10-second connect timeout and 30-second read and write timeouts; a timeout
     * surfaces as onFailure in ResultCallback.
     */
    private val httpClient: OkHttpClient = HttpClientFactory.newClient {
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
        writeTimeout(30, TimeUnit.SECONDS)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This name must match the channel name used on the Dart side, or calls never reach
        // onMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "com.cmcc.pandawander/iflytek_trans_methods")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                appId = call.argument<String>("appId") ?: ""
                apiKey = call.argument<String>("apiKey") ?: ""
                apiSecret = call.argument<String>("apiSecret") ?: ""
                // The values are already stored before this check, so a failed initialize still
                // replaces earlier good credentials.
                if (appId.isNotEmpty() && apiKey.isNotEmpty() && apiSecret.isNotEmpty()) {
                    result.success(true)
                } else {
                    result.error("INVALID_PARAMETERS", "参数不能为空", null)
                }
            }
            "startTrans" -> {
                val text = call.argument<String>("text") ?: ""
                val fromLang = call.argument<String>("fromLang") ?: ""
                val toLang = call.argument<String>("toLang") ?: ""
                // Only text is checked; empty fromLang or toLang are sent to the service as empty
                // strings.
                if (text.isEmpty()) {
                    result.error("INVALID_PARAMETERS", "参数不能为空", null)
                } else {
                    translate(text, fromLang, toLang, result)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns at once without replying; result is answered later, exactly once, by ResultCallback.
     * The body has the shape {"common":{"app_id"},"business":{"from","to"},"data":{"text"}}.
     */
    fun translate(text: String, fromLang: String, toLang: String, result: MethodChannel.Result) {
        val jsonBody = JSONObject()
        val common = JSONObject()
        common.put("app_id", appId)
        jsonBody.put("common", common)

        val business = JSONObject()
        business.put("from", fromLang)
        business.put("to", toLang)
        jsonBody.put("business", business)

        val data = JSONObject()
        // NO_WRAP keeps the encoded text free of line breaks; for example "hi" (bytes 0x68 0x69)
        // becomes "aGk=".
        val encodedText = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        data.put("text", encodedText)
        jsonBody.put("data", data)

        // The same byte array feeds both the signed digest and the request body, so the digest
        // always matches the bytes actually sent.
        val bodyBytes = jsonBody.toString().toByteArray(Charsets.UTF_8)
        val headers = XfyunSigner.buildHeaders(host, path, apiKey, apiSecret, bodyBytes)

        val requestBody = bodyBytes.toRequestBody(jsonMediaType)
        val requestBuilder = Request.Builder()
            .url(transUrl)
            .post(requestBody)

        for ((key, value) in headers.entries) {
            requestBuilder.addHeader(key, value)
        }

        val request = requestBuilder.build()
        httpClient.newCall(request).enqueue(ResultCallback(result))
    }

    /**
     * OkHttp calls these methods on a background thread, while a Flutter Result must be answered
     * on the main thread, so every reply is posted through mainHandler; each path posts exactly
     * one reply.
     */
    private class ResultCallback(
        private val result: MethodChannel.Result
    ) : Callback {
        private val mainHandler = Handler(Looper.getMainLooper())

        override fun onFailure(call: Call, e: IOException) {
            Log.e("TransPlugin", "翻译请求失败: ${e.message}", e)
            mainHandler.post { result.error("NETWORK_ERROR", "翻译请求失败: ${e.message}", null) }
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the response on every path, including the early returns.
            response.use {
                if (!it.isSuccessful) {
                    // The body is read here, while the response is still open, because the posted
                    // lambda runs after use has closed it.
                    val errorBody = it.body?.string()
                    Log.e("TransPlugin", "翻译请求返回错误: ${it.code} - $errorBody")
                    val httpCode = it.code
                    mainHandler.post { result.error("API_ERROR", "翻译API返回错误: $httpCode - $errorBody", null) }
                    return
                }
                val responseBody = it.body?.string()
                try {
                    val jsonResponse = responseBody?.let { s -> JSONObject(s) }
                    // A missing body gives code -1 and an API_ERROR reply; a body that is not
                    // valid JSON throws in JSONObject and ends in PARSE_ERROR.
                    val code = jsonResponse?.optInt("code", -1) ?: -1
                    val message = jsonResponse?.optString("message") ?: ""
                    if (code != 0) {
                        Log.e("TransPlugin", "翻译API返回错误码: $code, 消息: $message")
                        mainHandler.post { result.error("API_ERROR", "翻译API返回错误码: $code, 消息: $message", null) }
                        return
                    }
                    val dataObject = jsonResponse?.optJSONObject("data")
                    val resultObject = dataObject?.optJSONObject("result")
                    val transResult = resultObject?.optJSONObject("trans_result")
                    // from / to 取自 result 对象，src / dst 取自 trans_result
                    val from = resultObject?.optString("from") ?: ""
                    val to = resultObject?.optString("to") ?: ""
                    val src = transResult?.optString("src") ?: ""
                    val dst = transResult?.optString("dst") ?: ""
                    // Missing fields become empty strings rather than errors, so a success reply
                    // always has all four keys.
                    val resultMap = mapOf("from" to from, "to" to to, "src" to src, "dst" to dst)
                    Log.d("TransPlugin", "翻译结果: ${JSONObject(resultMap)}")
                    val reply = JSONObject(resultMap).toString()
                    mainHandler.post { result.success(reply) }
                } catch (e: Exception) {
                    Log.e("TransPlugin", "解析翻译响应失败: ${e.message}", e)
                    mainHandler.post { result.error("PARSE_ERROR", "解析翻译响应失败: ${e.message}", null) }
                }
            }
        }
    }

    companion object {
        /**
         * Parsed once and shared by every request body.
         */
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    }
}
