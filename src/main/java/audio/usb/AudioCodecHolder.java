package audio.usb;

/**
 * 音频编解码器持有者
 * Audio Codec Holder
 * 
 * 支持动态切换编解码器，使用volatile确保线程可见性
 * Supports dynamic codec switching, uses volatile for thread visibility
 */
public final class AudioCodecHolder {
    /**
     * volatile, so a codec swapped on any thread is seen by the send and receive threads.
     */
    public volatile AudioCodec codec = new NoopAudioCodec();
}
