package tts

import okhttp3.OkHttpClient

/**
 * Builds an OkHttpClient from the settings the caller applies to the builder.
 */
object HttpClientFactory {
    fun newClient(configure: OkHttpClient.Builder.() -> Unit): OkHttpClient =
        OkHttpClient.Builder().apply(configure).build()
}
