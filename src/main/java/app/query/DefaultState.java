package app.query;

import C5.b_2;
import C5.c_2;

/**
 * Shared single instance; the getter always returns this same field.
 */
public abstract class DefaultState {

    public static final c_2 defaultState =
    b_2
    .c(0);

    public static final c_2 getDefaultState() {
        return defaultState;
    }

}
