package app.res;

import com.cmcc.travelerdialer.R;

/** Drawable ids under the names that the code reads them by. */
public final class DrawableIds {
    public static final int send_disabled = R.drawable.send_disabled;
    public static final int send_enabled = R.drawable.send_enabled;

    private DrawableIds() {}
}
