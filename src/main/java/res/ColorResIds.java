package res;

import com.cmcc.travelerdialer.R;

/** Colour ids under the names that the code reads them by. */
public final class ColorResIds {
    public static final int background = R.color.background;
    public static final int dial_call_disabled = R.color.dial_call_disabled;
    public static final int dial_call_enabled = R.color.dial_call_enabled;
    public static final int pageBackground = R.color.pageBackground;

    private ColorResIds() {}
}
