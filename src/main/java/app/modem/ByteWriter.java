package app.modem;

import java.io.IOException;

/**
 * Raw output sink for AtChannel. AtSerialListener.writeRaw matches this shape.
 */
public interface ByteWriter {
    void write(byte[] data) throws IOException;
}
