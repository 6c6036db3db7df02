package res;

import com.cmcc.travelerdialer.R;

/** Drawable ids under the names that the code reads them by. */
public final class DrawableRes {
    public static final int sendDisabled = R.drawable.send_disabled;
    public static final int sendEnabled = R.drawable.send_enabled;

    private DrawableRes() {}
}
