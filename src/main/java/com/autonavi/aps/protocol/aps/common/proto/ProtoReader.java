/*
 * Decodes protocol-buffer wire data from a byte array region. readTag pulls a varint key, the
 * typed read methods decode the value that follows it, and skipField and skipMessage step over
 * fields the caller does not want. All reads move one shared cursor, bufferPos, and stop at
 * bufferEnd. pushLimit lowers bufferEnd to the end of a nested length-delimited section and
 * popLimit raises it again. Varints take an unrolled fast path when at least ten bytes remain and
 * a byte-by-byte slow path otherwise; errors surface as unchecked RuntimeExceptions, except for
 * pushLimit's checked IOException.
 */
package com.autonavi.aps.protocol.aps.common.proto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ProtoReader {
    private final byte[] buffer;
    /**
     * bufferStart is the first offset of the region; positions and limits are counted relative to
     * it.
     */
    private int bufferStart;
    /**
     * bufferEnd is the absolute offset reads may not pass; while a limit is pushed it is the
     * region end minus bufferSizeAfterLimit.
     */
    private int bufferEnd;
    private int bufferPos;
    /**
     * currentLimit is counted in bytes from bufferStart, and Integer.MAX_VALUE means no limit.
     */
    private int currentLimit;
    /**
     * Holds how many bytes bufferEnd was pulled back to honour currentLimit, so the next recompute
     * can restore them first.
     */
    private int bufferSizeAfterLimit;
    public int recursionLimit = 100;

    /**
     * Holds the tag most recently returned by readTag, or 0 at the end of input; checkLastTagWas
     * compares against it.
     */
    private int lastTag;
    public int depth;


    /**
     * The low three bits of a tag are the wire type; tag 18 (0x12) gives 2, length-delimited.
     */
    public static int getTagWireType(int tag) {
        return (tag & 7);
    }

    /**
     * Maps ZigZag values back to signed ones: 4 gives 2 ^ 0 = 2, and 3 gives 1 ^ -1 = -2.
     */
    public static int decodeZigZag32(final int n) {
        return (n >>> 1) ^ -(n & 1);
    }

    /**
     * Tag 18 gives field number 18 >>> 3 = 2.
     */
    public static int getTagFieldNumber(int tag) {
        return tag >>> 3;
    }


    public ProtoReader(byte[] buffer, int off, int len, boolean isByteArray) {
        this.currentLimit = Integer.MAX_VALUE;
        this.buffer = buffer;
        this.bufferEnd = len + off;
        this.bufferPos = off;
        this.bufferStart = off;
    }

    public static ProtoReader newInstance(byte[] buf, int off, int len) {
        ProtoReader readerInstance = new ProtoReader(buf, off, len, false);
        try {
            // Nothing has been read yet, so the limit equals len and bufferEnd stays at off + len.
            // A negative len makes pushLimit throw, which is wrapped as IllegalArgumentException.
            readerInstance.pushLimit(len);
            return readerInstance;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * True once the cursor reaches bufferEnd, which is also the end of the innermost pushed limit.
     */
    public boolean isAtEnd() {
        return this.bufferPos == this.bufferEnd;
    }

    public int getTotalBytesRead() {
        return this.bufferPos - this.bufferStart;
    }

    /**
     * Narrows reading to byteLimit bytes from the current position and returns the previous limit,
     * which must be handed to popLimit after the section is read. Example: with 5 bytes read in a
     * 20-byte region, pushLimit(10) sets the limit to 15 and pulls bufferEnd back by 5. A negative
     * size, or a limit reaching past the enclosing one, throws.
     */
    public int pushLimit(final int byteLimit) throws IOException {
        if (byteLimit < 0) {
            throw new IOException();
        }

        final int limit = byteLimit + getTotalBytesRead();

        final int oldLimit = this.currentLimit;
        if (limit > oldLimit) {
            throw new IOException();
        }
        this.currentLimit = limit;
        recomputeBufferSizeAfterLimit();
        return oldLimit;
    }

    /**
     * Limits nest, so values from pushLimit must be popped in the reverse order of the pushes.
     */
    public void popLimit(final int oldLimit) {
        this.currentLimit = oldLimit;
        recomputeBufferSizeAfterLimit();
    }

    /**
     * Used after skipping a group to confirm that it closed with the matching end-group tag.
     */
    public void checkLastTagWas(final int value)  {
        if (this.lastTag != value ) {
            throw new RuntimeException("not expected tag");
        }
    }

    /**
     * Reads a length-prefixed byte array. A zero, negative or truncated
     * length yields an empty array.
     */
    public byte[] readRawBytes() {
        // Unlike readString, a size past the remaining bytes of the current limit is not an error
        // here; the cursor is then left just after the length prefix.
        final int size = readRawVarint32();
        if (size > 0 && size <= (bufferEnd - this.bufferPos)) {
            byte[] rawBytes = Arrays.copyOfRange(this.buffer, this.bufferPos, this.bufferPos + size);
            this.bufferPos += size;
            return rawBytes;
        }
        return new byte[0];
    }

    /**
     * Decodes the length-prefixed bytes as UTF-8. A zero length gives "", a negative one throws
     * "negative size", and one that runs past bufferEnd throws "trunk size".
     */
    public String readString() {
        final int size = readRawVarint32();
        if (size > 0 && size <= (bufferEnd - this.bufferPos)) {
            String result = new String(buffer, this.bufferPos, size, StandardCharsets.UTF_8);
            this.bufferPos += size;
            return result;
        } else if (size == 0) {
            return "";
        } else if (size <= 0) {
            throw new RuntimeException("negative size");
        } else {
            throw new RuntimeException("trunk size");
        }
    }

    /**
     * Reading stops at bufferEnd, so this also fails at the end of a pushed limit.
     */
    public byte readRawByte() {
        if (this.bufferPos == this.bufferEnd) {
            throw new RuntimeException("length error");
        }
        return buffer[this.bufferPos++];
    }

    /**
     * Each fast-path step XORs the next byte in at its 7-bit offset. Because bytes are
     * sign-extended, the sign of x shows whether that byte's continuation bit was set, and the
     * matching constant then clears the continuation bits. Example for bytes AC 02: x starts as
     * 0xFFFFFFAC, XOR with 0x100 gives 0xFFFFFEAC, which is still negative, and XOR with ~0 << 7
     * leaves 0x12C = 300.
     */
    public int readRawVarint32() {
        int pos = this.bufferPos;
        int limit = this.bufferEnd;
        // With no bytes left, the slow path throws "length error".
        if (limit == pos) {
            return (int) readRawVarint64SlowPath();
        }

        final byte[] buffer = this.buffer;
        int x;
        if ((x = buffer[pos++]) >= 0) {
            this.bufferPos = pos;
            return x;
        } else if (limit - pos < 9) {
            return (int) readRawVarint64SlowPath();
        } else if ((x ^= (buffer[pos++] << 7)) < 0) {
            x ^= (~0 << 7);
        } else if ((x ^= (buffer[pos++] << 14)) >= 0) {
            x ^= (~0 << 7) ^ (~0 << 14);
        } else if ((x ^= (buffer[pos++] << 21)) < 0) {
            x ^= (~0 << 7) ^ (~0 << 14) ^ (~0 << 21);
        } else {
            // Byte five supplies the top four bits. Bytes six to ten of a 64-bit varint carry only
            // upper bits that an int drops, so they are only stepped over.
            int y = buffer[pos++];
            x ^= y << 28;
            x ^= (~0 << 7) ^ (~0 << 14) ^ (~0 << 21) ^ (~0 << 28);
            if (y < 0 && buffer[pos++] < 0 && buffer[pos++] < 0 && buffer[pos++] < 0
                    && buffer[pos++] < 0 && buffer[pos++] < 0) {
                // The tenth byte still has its continuation bit set. The slow path re-reads from
                // bufferPos, which has not yet been advanced, and throws "malformed varint".
                return (int) readRawVarint64SlowPath();
            }
        }
        this.bufferPos = pos;
        return x;
    }

    /**
     * Reads at most ten bytes, low seven bits first. A value still continuing after the tenth byte
     * throws "malformed varint", and reaching bufferEnd throws "length error". The result is
     * 64-bit, and the int readers truncate it.
     */
    public long readRawVarint64SlowPath() {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            final byte b = readRawByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new RuntimeException("malformed varint");
    }

    /**
     * First undoes the previous pull-back. It then pulls bufferEnd back again if the region,
     * measured from bufferStart, reaches past currentLimit.
     */
    private void recomputeBufferSizeAfterLimit() {
        this.bufferEnd += this.bufferSizeAfterLimit;
        final int bufferEnd = this.bufferEnd - this.bufferStart;
        if (bufferEnd > this.currentLimit) {
            this.bufferSizeAfterLimit = bufferEnd - this.currentLimit;
            this.bufferEnd -= this.bufferSizeAfterLimit;
        } else {
            this.bufferSizeAfterLimit = 0;
        }
    }

    /**
     * Reads a 64-bit varint, so any nonzero encoding, however long, is true.
     */
    public boolean readBool() {
        return readRawVarint64() != 0;
    }

    public int readInt32() {
        return readRawVarint32();
    }

    public long readInt64() {
        return readRawVarint64();
    }

    /**
     * ZigZag-decodes the value, so small negative numbers, which are encoded in few bytes, come
     * back signed.
     */
    public int readSInt32() {
        final int n = readRawVarint32();
        return decodeZigZag32(n);
    }

    /**
     * Uses the same sign-tracking scheme as readRawVarint32, widened to long after the fourth byte
     * so that all ten bytes count.
     */
    public long readRawVarint64() {
        int pos = this.bufferPos;
        int limit = this.bufferEnd;
        if (limit == pos) {
            return readRawVarint64SlowPath();
        }

        final byte[] buffer = this.buffer;
        int x;
        if ((x = buffer[pos++]) >= 0) {
            this.bufferPos = pos;
            return x;
        } else if (limit - pos < 9) {
            return readRawVarint64SlowPath();
        } else if ((x ^= (buffer[pos++] << 7)) < 0) {
            x ^= (~0 << 7);
        } else if ((x ^= (buffer[pos++] << 14)) >= 0) {
            x ^= (~0 << 7) ^ (~0 << 14);
        } else if ((x ^= (buffer[pos++] << 21)) < 0) {
            x ^= (~0 << 7) ^ (~0 << 14) ^ (~0 << 21);
        } else {
            long y = x ^ ((long) buffer[pos++] << 28);
            if (y >= 0L) {
                y ^= (~0L << 7) ^ (~0L << 14) ^ (~0L << 21) ^ (~0L << 28);
            } else if ((y ^= ((long) buffer[pos++] << 35)) < 0L) {
                y ^= (~0L << 7) ^ (~0L << 14) ^ (~0L << 21) ^ (~0L << 28) ^ (~0L << 35);
            } else if ((y ^= ((long) buffer[pos++] << 42)) >= 0L) {
                y ^= (~0L << 7) ^ (~0L << 14) ^ (~0L << 21) ^ (~0L << 28) ^ (~0L << 35)
                        ^ (~0L << 42);
            } else if ((y ^= ((long) buffer[pos++] << 49)) < 0L) {
                y ^= (~0L << 7) ^ (~0L << 14) ^ (~0L << 21) ^ (~0L << 28) ^ (~0L << 35)
                        ^ (~0L << 42) ^ (~0L << 49);
            } else {
                y ^= ((long) buffer[pos++] << 56);
                y ^= (~0L << 7) ^ (~0L << 14) ^ (~0L << 21) ^ (~0L << 28) ^ (~0L << 35)
                        ^ (~0L << 42) ^ (~0L << 49) ^ (~0L << 56);
                // After nine bytes the tenth must end the varint; if it continues, the slow path
                // re-reads from bufferPos and rejects it.
                if (y < 0L && buffer[pos++] < 0L) {
                    return readRawVarint64SlowPath();
                }
            }
            this.bufferPos = pos;
            return y;
        }
        this.bufferPos = pos;
        return x;
    }

    /**
     * Reassembles eight bytes, least significant first, into the IEEE 754 bit pattern.
     */
    public double readDouble() {
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits |= (readRawByte() & 0xFFL) << (8 * i);
        }
        return Double.longBitsToDouble(bits);
    }

    /**
     * Skips fields until readTag returns 0 at the end of input or of the limit, or until an
     * end-group tag makes skipField return false. That end-group tag stays in lastTag.
     */
    public void skipMessage() {
        while (true) {
            final int tag = readTag();
            if (tag == 0 || !skipField(tag)) {
                break;
            }
        }
    }

    /**
     * Returns false only for an end-group tag. Every other known wire type advances past the
     * field's value and returns true, and unknown types throw.
     */
    public boolean skipField(final int tag) {
        switch (getTagWireType(tag)) {
            case 0: // varint
                if (0 - this.bufferPos >= 10) {
                    for (int i = 0; i < 10; i++) {
                        if (this.buffer[this.bufferPos++] >= 0) {
                            return true;
                        }
                    }
                    throw new RuntimeException("malformed varint");
                }
                // A varint is at most ten bytes, and a byte with its top bit clear ends it.
                for (int i = 0; i < 10; i++) {
                    if (readRawByte() >= 0) {
                        return true;
                    }
                }
                throw new RuntimeException("malformed varint");
            case 1: // fixed64
                skipRawBytes(8);
                return true;
            case 2: // length-delimited
                final int length = readRawVarint32();
                // skipRawBytes rejects a negative length or one longer than the bytes left.
                skipRawBytes(length);
                return true;
            case 3: // start group
                // Nested fields are skipped up to the group's end tag. That tag must carry this
                // group's field number with wire type 4; field 3, for example, needs tag 3 << 3 |
                // 4 = 28.
                skipMessage();
                checkLastTagWas(
                        getTagFieldNumber(tag) << 3 | 4);
                return true;
            case 4: // end group
                return false;
            case 5: // fixed32
                skipRawBytes(4);
                return true;
            default:
                throw new RuntimeException("invalidWireType");
        }
    }

    /**
     * Returns 0 at the end of input or of the current limit so that loops can stop. A real tag
     * with field number 0 is invalid and throws.
     */
    public int readTag() {
        if (isAtEnd()) {
            this.lastTag = 0;
            return 0;
        }

        this.lastTag = readRawVarint32();
        if (getTagFieldNumber(this.lastTag) == 0) {
            throw new RuntimeException("zero tag");
        }
        return this.lastTag;
    }

    /**
     * Bounded by bufferEnd, so a skip cannot cross a pushed limit.
     */
    public void skipRawBytes(final int size) {
        if (size < 0) {
            throw new RuntimeException("negative size");
        }
        if (size > (this.bufferEnd - this.bufferPos)) {
            throw new RuntimeException("trunk size");
        }
        this.bufferPos += size;
    }

}
