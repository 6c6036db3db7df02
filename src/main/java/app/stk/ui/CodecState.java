/*
 * Mutable holder of two byte arrays, a label and five int settings with preset defaults.
 */
package app.stk.ui;

public final class CodecState {
    public byte[] payload;
    public byte[] key;
    public String label;
    public int versionCode = 0x81;
    public int modeCode = 0x82;
    public int blockSize = 8;
    public int flagsA = 0;
    public int flagsB = 0;
}
