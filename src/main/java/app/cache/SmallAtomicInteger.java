/*
 * AtomicInteger whose Number conversions route through public helpers. byteValue and shortValue
 * truncate intValue, while the double, float, int and long conversions call AtomicInteger's own
 * versions.
 */
package app.cache;

import java.util.concurrent.atomic.AtomicInteger;

public final class SmallAtomicInteger extends AtomicInteger {
    public SmallAtomicInteger(int initialValue) {
        super(initialValue);
    }

    public byte asByte() {
        // Keeps the low 8 bits, so 300 becomes 44.
        return (byte) intValue();
    }

    public double rawDouble() {
        return super.doubleValue();
    }

    @Override
    public final byte byteValue() {
        return asByte();
    }

    public float rawFloat() {
        return super.floatValue();
    }

    public int rawInt() {
        return super.intValue();
    }

    @Override
    public final double doubleValue() {
        return rawDouble();
    }

    public long rawLong() {
        return super.longValue();
    }

    public short asShort() {
        // Keeps the low 16 bits, so 70000 becomes 4464.
        return (short) intValue();
    }

    @Override
    public final float floatValue() {
        return rawFloat();
    }

    @Override
    public final int intValue() {
        return rawInt();
    }

    @Override
    public final long longValue() {
        return rawLong();
    }

    @Override
    public final short shortValue() {
        return asShort();
    }
}
