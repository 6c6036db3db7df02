/*
 * Returns the calling thread's id, which SnapshotHolder compares with the main thread's id.
 */
package app.cache;

public abstract class CurrentThreadId {
    public static final long currentThreadId() {
        return Thread.currentThread().getId();
    }
}
