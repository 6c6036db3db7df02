package res;

import com.cmcc.travelerdialer.R;

/** Style ids under the names that the code reads them by. */
public final class StyleIds {
    public static final int pin_input_dialog = R.style.pin_input_dialog;

    private StyleIds() {}
}
