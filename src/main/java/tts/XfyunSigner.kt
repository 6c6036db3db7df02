/*
 * Produces HMAC-SHA256 request authentication in two forms. buildWsUrl puts host, date and a
 * Base64 authorization into a URL query. buildHeaders returns HTTP headers that also cover a
 * SHA-256 digest of the body. Both sign a newline-joined "host", "date" and request-line string
 * with apiSecret, so host, path and method must equal what is actually sent. The date is the
 * current GMT time, so each call yields a fresh signature; the class holds no state and all
 * functions live in the companion object.
 */
package tts

import android.util.Base64
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

abstract class XfyunSigner {
    companion object {
        fun buildWsUrl(
            url: String,
            host: String,
            path: String,
            apiKey: String,
            apiSecret: String,
            method: HttpMethod = HttpMethod.Get
        ): String {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe;
            // Locale.US keeps day and month names in English.
            val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
            val date = dateFormat.format(Date())
            // Any method other than Get is signed as POST.
            val requestLine = if (method == HttpMethod.Get) {
                "GET $path HTTP/1.1"
            } else {
                "POST $path HTTP/1.1"
            }
            val signatureOrigin = "host: $host\ndate: $date\n$requestLine"
            val signature = Base64.encodeToString(
                hmacSha256(signatureOrigin, apiSecret),
                Base64.NO_WRAP
            )
            val signatureStr = "api_key=\"$apiKey\", algorithm=\"hmac-sha256\", " +
                "headers=\"host date request-line\", signature=\"$signature\""
            // Here the whole signature string is Base64-encoded again, unlike buildHeaders, which
            // sends it as plain text.
            val authorization = Base64.encodeToString(
                signatureStr.toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP
            )
            val fields = linkedMapOf(
                "host" to host,
                "date" to date,
                "authorization" to authorization
            )
            // linkedMapOf keeps the order host, date, authorization. URLEncoder turns spaces into
            // "+", which are replaced by "%20", so "a b" becomes "a%20b".
            val query = fields.entries.joinToString("&") { entry ->
                val encoded = URLEncoder.encode(entry.value, "UTF-8")
                    .replace("+", "%20")
                "${entry.key}=$encoded"
            }
            return "$url?$query"
        }

        fun buildHeaders(
            host: String,
            path: String,
            apiKey: String,
            apiSecret: String,
            body: ByteArray
        ): Map<String, String> {
            val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
            val date = dateFormat.format(Date())
            // The digest covers the exact body bytes, so any change to the body after signing
            // breaks it.
            val digest = "SHA-256=" + Base64.encodeToString(
                sha256(body),
                Base64.NO_WRAP
            )
            val requestLine = "POST $path HTTP/1.1"
            val signatureOrigin = "host: $host\ndate: $date\n$requestLine\ndigest: $digest"
            val signature = Base64.encodeToString(
                hmacSha256(signatureOrigin, apiSecret),
                Base64.NO_WRAP
            )
            // The headers list must name the signed lines in the same order as signatureOrigin.
            val authorization = "api_key=\"$apiKey\", algorithm=\"hmac-sha256\", " +
                "headers=\"host date request-line digest\", signature=\"$signature\""
            return mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json,version=1.0",
                "Host" to host,
                "Date" to date,
                "Digest" to digest,
                "Authorization" to authorization
            )
        }

        fun hmacSha256(data: String, key: String): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            // The secret's UTF-8 bytes are the HMAC key; a new Mac is obtained per call, so
            // concurrent callers share no instance.
            val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256")
            mac.init(secretKey)
            return mac.doFinal(data.toByteArray(Charsets.UTF_8))
        }

        fun sha256(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)
    }
}
