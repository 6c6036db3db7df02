package app.strings;

import com.cmcc.travelerdialer.R;

/** String ids under the names that the code reads them by. */
public final class StringIds {
    public static final int FOTA_DIALOG_TITLE = R.string.fota_dialog_title;

    private StringIds() {}
}
