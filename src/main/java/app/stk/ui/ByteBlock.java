/*
 * Holds a byte array and an int count, both fixed at construction.
 */
package app.stk.ui;

public final class ByteBlock {
    public final int count;
    public final byte[] data;

    public ByteBlock(byte[] data, int count) {
        this.count = count;
        this.data = data;
    }
}
