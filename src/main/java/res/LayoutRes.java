package res;

import com.cmcc.travelerdialer.R;

/** Layout ids under the names that the code reads them by. */
public final class LayoutRes {
    public static final int keypadPopup = R.layout.popup_keypad;
    public static final int messageDialog = R.layout.dialog_message;
    public static final int optionDialog = R.layout.dialog_option;
    public static final int progressResultDialog = R.layout.dialog_progress_result;
    public static final int simpleProgressDialog = R.layout.dialog_simple_progress;

    private LayoutRes() {}
}
