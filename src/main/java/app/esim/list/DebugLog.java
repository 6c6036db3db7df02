/*
 * Static logging switch: debug, warn and error pass to the matching Log method only while enabled
 * is true, adding a fixed prefix to every tag.
 */
package app.esim.list;

import android.util.Log;

public abstract class DebugLog {

    /**
     * Defaults to false, so nothing is logged until a caller sets it.
     */
    public static boolean enabled;

    public static void debug(String tag, String message) {
        if (enabled)
            Log.d("Nimbus_" + tag, message);
    }

    public static void warn(String tag, String message) {
        if (enabled)
            Log.w("Nimbus_" + tag, message);
    }

    public static void error(String tag, String message) {
        if (enabled)
            Log.e("Nimbus_" + tag, message);
    }


}
