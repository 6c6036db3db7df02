/*
 * Holds two public string constants in a final class with a private constructor, annotated @Keep.
 */
package com.cmcc.travelerdialer.manager;

import androidx.annotation.Keep;

@Keep
public final class LocalBusinessKeys {

    private LocalBusinessKeys() {
    }

    public static final String APP_ID_INTERPRET = "YOUR_INTERPRET_APP_ID";
    public static final String INTERPRET = "Interpret";

}
