package app.query;

import C5.b_2;
import C5.c_2;

/**
 * Shared single instance; getDefaultSettings always returns this same field.
 */
public abstract class DefaultSettings {

    public static final c_2 defaultSettings =
    b_2
    .c(0);

    public static final c_2 getDefaultSettings() {return defaultSettings;}

}
