package tts

/**
 * The encoding of the audio chunks TtsPlayer receives: MP3 goes through MediaCodec, PCM straight
 * to the AudioTrack.
 */
enum class AudioCodec {
    MP3,
    PCM
}
