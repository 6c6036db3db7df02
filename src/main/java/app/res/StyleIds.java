package app.res;

import com.cmcc.travelerdialer.R;

/** Style ids under the names that the code reads them by. */
public final class StyleIds {
    public static final int pukInputDialog = R.style.pukInputDialog;
    public static final int sheet_dialog_theme = R.style.sheet_dialog_theme;
    public static final int sheet_theme = R.style.sheet_theme;
    public static final int stkInputDialog = R.style.stkInputDialog;

    private StyleIds() {}
}
