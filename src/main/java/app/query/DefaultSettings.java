/*
 * Holds one process-wide atomic integer that starts at zero, reachable both as a public field and
 * through a static getter.
 */
package app.query;

import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicInt;

public abstract class DefaultSettings {

    public static final AtomicInt defaultSettings =
    AtomicFU
    .atomic(0);

    public static final AtomicInt getDefaultSettings() {return defaultSettings;}

}
