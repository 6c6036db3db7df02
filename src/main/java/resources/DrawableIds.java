package resources;

import com.cmcc.travelerdialer.R;

/** Drawable ids under the names that the code reads them by. */
public final class DrawableIds {
    public static final int iconCall = R.drawable.ic_call;

    private DrawableIds() {}
}
