package tts

/**
 * TtsPlayer's states, reported to its PlaybackListener.
 */
enum class PlaybackState {
    IDLE,
    STARTING,
    PLAYING,
    STOPPING,
    COMPLETED,
    ERROR
}
