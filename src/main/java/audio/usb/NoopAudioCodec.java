package audio.usb;

/**
 * PCM直通编解码器（默认实现）
 * Passthrough PCM codec (default implementation)
 * 
 * 不进行任何压缩，直接传输原始PCM数据
 * No compression, directly transmits raw PCM data
 */
public final class NoopAudioCodec implements AudioCodec {
    
    /**
     * Returns the same array instance, so changes to the input also show in the output.
     */
    @Override
    public byte[] encode(byte[] pcmData) {
        // 直接返回，不做处理
        // Return directly without processing
        return pcmData;
    }
    
    @Override
    public byte[] decode(byte[] encodedData) {
        // 直接返回，不做处理
        // Return directly without processing
        return encodedData;
    }
}
