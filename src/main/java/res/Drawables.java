package res;

import com.cmcc.travelerdialer.R;

/** Drawable ids under the names that the code reads them by. */
public final class Drawables {
    public static final int bubble_received = R.drawable.bubble_received;
    public static final int bubble_sent = R.drawable.bubble_sent;

    private Drawables() {}
}
