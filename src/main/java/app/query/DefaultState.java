/*
 * Holds one process-wide atomic integer that starts at zero, shared by all callers through the
 * public field and the static getter alike.
 */
package app.query;

import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicInt;

public abstract class DefaultState {

    public static final AtomicInt defaultState =
    AtomicFU
    .atomic(0);

    public static final AtomicInt getDefaultState() {
        return defaultState;
    }

}
