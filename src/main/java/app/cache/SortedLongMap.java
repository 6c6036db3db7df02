/*
 * Map from long keys to values held in parallel arrays. Lookups binary-search the first size keys,
 * which must be ascending, and get returns null for an absent key.
 */
package app.cache;

public final class SortedLongMap {
    public final int size;
    public final long[] keys;
    public final Object[] values;

    public SortedLongMap(int size, long[] keys, Object[] values) {
        this.size = size;
        this.keys = keys;
        this.values = values;
    }

    // Binary search over the sorted keys; a negative result means the key is absent.
    public final int indexOf(long key) {
        int low = 0;
        int high = this.size - 1;
        // In an empty map no key can match.
        if (high == -1) {
            return -1;
        }
        if (high == 0) {
            long first = this.keys[0];
            if (first == key) {
                return 0;
            }
            return first > key ? -2 : -1;
        } else {
            while (low <= high) {
                int mid = (low + high) >>> 1;
                long diff = this.keys[mid] - key;
                if (diff < 0) {
                    low = mid + 1;
                } else if (diff <= 0) {
                    return mid;
                } else {
                    high = mid - 1;
                }
            }
            // An absent key yields −(insertion point) − 1, so keys {2, 4, 8} and key 5 give −3.
            return (-low) - 1;
        }
    }

    public final Object get(long key) {
        int indexOf = indexOf(key);
        if (indexOf >= 0) {
            return this.values[indexOf];
        }
        return null;
    }
}
