/*
 * Shared empty SortedLongMap whose lookups all return null; every SnapshotHolder starts from it.
 */
package app.cache;

public abstract class EmptySnapshot {
    public static final SortedLongMap EMPTY = new SortedLongMap(0, new long[0], new Object[0]);

    public static final SortedLongMap getEmpty() {
        return EMPTY;
    }
}
