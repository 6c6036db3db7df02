package app.log;

import android.util.Log;

/**
 * Debug lines of the form prefix + value under a tag. The four names are the ones the callers
 * use; they all write the same line.
 */
public abstract class DebugLog {

    public static void log(String prefix, Object value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void debug(String prefix, Object value, String tag) {
        log(prefix, value, tag);
    }

    public static void logWithPrefix(String prefix, Object value, String tag) {
        log(prefix, value, tag);
    }

    public static void logWithValue(String prefix, Object value, String tag) {
        log(prefix, value, tag);
    }
}
