/*
 * Reads the Android main looper thread's id once at class load. If that read throws, the id stays
 * −1, which no Java thread id equals since those are positive.
 */
package app.cache;

import android.os.Looper;

public abstract class MainThreadId {
    public static final long MAIN_THREAD_ID;

    static {
        long id = -1;
        try {
            id = Looper.getMainLooper().getThread().getId();
        } catch (Exception unused) {
        }
        MAIN_THREAD_ID = id;
    }

    public static final long getMainThreadId() {
        return MAIN_THREAD_ID;
    }
}
