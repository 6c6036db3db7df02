package stk;

/**
 * One BER-TLV item of a proactive command: the tag byte as received (the 0x80 comprehension
 * flag included) and the value bytes.
 */
public final class TlvItem {
    public final byte[] value;
    public final int tag;

    public TlvItem(byte[] value, int tag) {
        this.value = value;
        this.tag = tag;
    }
}
