/*
 * Reads bits most significant first from a byte range and decodes unsigned and signed Exp-Golomb
 * codes. Each move advances bytePos and bitPos together, and it steps over any 0x03 byte that
 * follows two 0x00 bytes, so callers see the payload without emulation-prevention bytes.
 * assertValid runs after every move.
 */
package codec.bitstream;

import androidx.media3.common.util.Assertions;

/**
 * 指数哥伦布码解析类
 */
public final class ExpGolombReader {

    public byte[] data;
    public int bytePos;
    public int bitPos; // 0-7
    public int limit; // excluded

    public ExpGolombReader(byte[] data, int position, int limit) {
        reset(data, position, limit);
    }

    public final void assertValid() {
        // The cursor may equal limit only at bit 0, once every byte is consumed.
        Assertions.checkState(bytePos >= 0 && (bytePos < limit || (bytePos == limit && bitPos == 0)));
    }

    public boolean readBit() {
        boolean b = (data[bytePos] & (0x80 >> bitPos)) != 0;
        skipBit();
        return b;
    }

    public int readBits(int n) {
        int high = 0;
        bitPos += n;
        // Example: bitPos 6 and n 4 give bitPos 10, so the loop keeps the low 2 bits of this byte,
        // shifted left by 2, and the top 2 bits of the next byte fill the rest.
        while (bitPos > 8) {
            bitPos -= 8;
            high |= (data[bytePos] & 0xFF) << bitPos;
            bytePos += isEmulationPrevention(bytePos + 1) ? 2 : 1;
        }

        int value = high | (data[bytePos] & 0xFF) >> (8 - bitPos);
        // Clears the bits above n that the first byte contributed; readUe only calls this with n
        // above 0.
        value &= 0xFFFFFFFF >>> (32 - n);

        if (bitPos == 8) {
            bitPos = 0;
            bytePos += isEmulationPrevention(bytePos + 1) ? 2 : 1;
        }
        assertValid();
        return value;
    }

    public final int readUe() {
        int i = 0;
        while (!readBit()) {
            i++;
        }
        // Counts i zeros, consumes the 1 bit, then reads i more bits: 00101 gives i 2 and suffix
        // 1, so 3 + 1 = 4.
        return (1 << i) - 1 + (i > 0 ? readBits(i) : 0);
    }

    public int readSe() {
        int ue = readUe();
        // Maps codes 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
        return ((ue % 2 == 0) ? -1 : 1) * ((ue + 1) / 2);
    }

    public int readUeValue() {
        return readUe();
    }

    public void reset(byte[] data, int position, int limit) {
        this.data = data;
        bytePos = position;
        this.limit = limit;
        bitPos = 0;
        assertValid();
    }

    public final boolean isEmulationPrevention(int byteOffset) {
        return 2 <= byteOffset && byteOffset < this.limit && this.data[byteOffset] == (byte) 0x03
                && this.data[byteOffset - 2] == (byte) 0x00
                && this.data[byteOffset - 1] == (byte) 0x00;
    }

    public void skipBit() {
        bitPos++;
        if (bitPos == 8) {
            bitPos = 0;
            bytePos += (isEmulationPrevention(bytePos + 1)) ? 2 : 1;
        }
        assertValid();
    }

    public void skipBits(int count) {
        int oldBytePos = bytePos;
        bytePos += count / 8;
        bitPos += count - (count / 8) * 8;
        if (bitPos > 7) {
            bytePos++;
            bitPos -= 8;
        }
        // 跳过区间内的防竞争字节 (00 00 03)
        for (int i = oldBytePos + 1; i <= bytePos; i++) {
            // A match adds one byte to bytePos, and i += 2 plus the loop step moves past the whole
            // 00 00 03 run.
            if (isEmulationPrevention(i)) {
                bytePos++;
                i += 2;
            }
        }
        assertValid();
    }
}
