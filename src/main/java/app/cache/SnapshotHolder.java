/*
 * Returns a value for the calling thread. The main thread reads the plain value field, and any
 * other thread looks up its id in the current snapshot, getting null when its id is absent.
 */
package app.cache;

import java.util.concurrent.atomic.AtomicReference;

public final class SnapshotHolder {
    public Object value;
    public final AtomicReference snapshot = new AtomicReference(EmptySnapshot.getEmpty());
    public final Object lock = new Object();

    public final Object get() {
        long currentThreadId = CurrentThreadId.currentThreadId();
        if (currentThreadId == MainThreadId.getMainThreadId()) {
            return this.value;
        }
        return ((SortedLongMap) this.snapshot.get()).get(currentThreadId);
    }
}
