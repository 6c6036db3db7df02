package app.telephony;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the SIM and the network of the current device session are ready, kept in shared
 * preferences. One store per process; callers change the flags and persist() them while holding
 * lock.
 */
public final class TelephonyStateStore {
    private static final String PREF_NAME = "telephony_state_prefs";
    private static final String KEY_SIM_READY = "sim_ready";
    private static final String KEY_NET_READY = "net_ready";

    private static volatile TelephonyStateStore instance;

    public final Object lock = new Object();
    public boolean simReady;
    public boolean netReady;

    private final SharedPreferences prefs;

    private TelephonyStateStore(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        simReady = prefs.getBoolean(KEY_SIM_READY, false);
        netReady = prefs.getBoolean(KEY_NET_READY, false);
    }

    /**
     * The first context's application context is kept.
     */
    public static TelephonyStateStore of(Context context) {
        if (instance == null) {
            synchronized (TelephonyStateStore.class) {
                if (instance == null) {
                    instance = new TelephonyStateStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Written synchronously, so the state is on disk even when the process ends right after (the
     * boot and shutdown receivers).
     */
    public void persist() {
        synchronized (lock) {
            prefs.edit()
                    .putBoolean(KEY_SIM_READY, simReady)
                    .putBoolean(KEY_NET_READY, netReady)
                    .commit();
        }
    }
}
