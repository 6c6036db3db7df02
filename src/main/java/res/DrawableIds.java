package res;

import com.cmcc.travelerdialer.R;

/** Drawable ids under the names that the code reads them by. */
public final class DrawableIds {
    public static final int callNotificationIcon = R.drawable.ic_call_notification;
    public static final int notificationIcon = R.drawable.ic_notification;

    private DrawableIds() {}
}
