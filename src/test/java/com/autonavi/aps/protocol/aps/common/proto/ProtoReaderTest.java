/*
 * Reads hand-built protobuf messages with ProtoReader: each tag is read, its field number and wire
 * type are checked, and then the value is read with the matching method. The tests cover varints,
 * a string, a skipped fixed32 field, a nested message read inside pushLimit and popLimit, zigzag
 * sint32, and a little-endian fixed64 double.
 */
package com.autonavi.aps.protocol.aps.common.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtoReaderTest {

    @Test
    public void readsFieldsOfAHandBuiltMessageAndSkipsAnUnknownOne() throws Exception {
        // A tag is the field number times 8 plus the wire type, so 0x3D is 7 times 8 plus 5, a
        // fixed32. A varint takes 7 bits a byte, low group first, so 0xAC 0x02 is 0x2C plus 2
        // times 128, which is 300.
        byte[] message = {
                0x08, (byte) 0xAC, 0x02,                   // field 1, varint 300
                0x12, 0x02, 'h', 'i',                      // field 2, string "hi"
                0x3D, 1, 2, 3, 4,                          // field 7, fixed32: not known, skipped
                0x22, 0x05, 0x08, (byte) 0x96, 0x01, 0x10, 0x03, // field 4, nested {1: 150, 2: sint 3}
                0x28, 0x07,                                // field 5, varint 7
        };
        ProtoReader reader = ProtoReader.newInstance(message, 0, message.length);

        int tag = reader.readTag();
        assertEquals(1, ProtoReader.getTagFieldNumber(tag));
        assertEquals(0, ProtoReader.getTagWireType(tag));
        assertEquals(300, reader.readInt32());

        tag = reader.readTag();
        assertEquals(2, ProtoReader.getTagFieldNumber(tag));
        assertEquals(2, ProtoReader.getTagWireType(tag));
        assertEquals("hi", reader.readString());

        tag = reader.readTag();
        assertEquals(7, ProtoReader.getTagFieldNumber(tag));
        assertTrue(reader.skipField(tag));

        assertEquals(4, ProtoReader.getTagFieldNumber(reader.readTag()));
        // The nested length 5 becomes the limit, so readTag returns 0 at its end instead of
        // reading field 5; popLimit then restores the outer limit.
        int oldLimit = reader.pushLimit(reader.readRawVarint32());
        assertEquals(1, ProtoReader.getTagFieldNumber(reader.readTag()));
        assertEquals(150, reader.readInt32());
        assertEquals(2, ProtoReader.getTagFieldNumber(reader.readTag()));
        // sint32 uses zigzag encoding, where odd raw values map to negatives: raw 3 decodes to -2.
        assertEquals(-2, reader.readSInt32());
        assertEquals(0, reader.readTag());
        reader.popLimit(oldLimit);

        assertEquals(5, ProtoReader.getTagFieldNumber(reader.readTag()));
        assertEquals(7L, reader.readInt64());
        assertTrue(reader.isAtEnd());
        // Past the end, readTag returns 0, just as at a pushed limit.
        assertEquals(0, reader.readTag());
    }

    @Test
    public void readsADoubleAsEightLittleEndianBytesAndTheFieldAfterIt() {
        long bits = Double.doubleToLongBits(39.9042);
        byte[] message = new byte[12];
        message[0] = 0x09;                                 // field 1, fixed64
        for (int i = 0; i < 8; i++) {
            // Byte i takes the bits shifted right by 8 times i, so the lowest byte comes first,
            // the little-endian order that fixed64 uses.
            message[1 + i] = (byte) (bits >>> (8 * i));
        }
        // 0x96 0x01 is 0x16 plus 128, which is 150.
        message[9] = 0x10;                                 // field 2, varint 150
        message[10] = (byte) 0x96;
        message[11] = 0x01;
        ProtoReader reader = ProtoReader.newInstance(message, 0, message.length);

        assertEquals(1, ProtoReader.getTagFieldNumber(reader.readTag()));
        assertEquals(39.9042, reader.readDouble(), 0.0);
        assertEquals(2, ProtoReader.getTagFieldNumber(reader.readTag()));
        assertEquals(150, reader.readInt32());
        assertTrue(reader.isAtEnd());
    }
}
