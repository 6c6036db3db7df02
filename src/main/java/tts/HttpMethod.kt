package tts

/**
 * The request method that XfyunSigner puts into the signed request line.
 */
enum class HttpMethod {
    Get,
    Post
}
