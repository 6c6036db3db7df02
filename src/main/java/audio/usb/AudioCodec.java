package audio.usb;

/**
 * Codec for the voice frames on the USB voice port: encode() before sending, decode() after
 * receiving. NoopAudioCodec passes raw PCM through.
 */
public interface AudioCodec {
    byte[] encode(byte[] pcmData);

    byte[] decode(byte[] encodedData);
}
