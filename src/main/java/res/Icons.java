package res;

import com.cmcc.travelerdialer.R;

/** Drawable ids under the names that the code reads them by. */
public final class Icons {
    public static final int notificationIcon = R.drawable.ic_notification;

    private Icons() {}
}
