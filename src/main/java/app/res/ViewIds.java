/*
 * Each constant is the R.id value of the same name, an int that findViewById and similar lookups
 * take. The class groups these ids and holds no state.
 */
package app.res;

import com.cmcc.travelerdialer.R;

/** View ids under the names that the code reads them by. */
public final class ViewIds {
    public static final int cancelButton = R.id.cancelButton;
    public static final int close_button = R.id.close_button;
    public static final int confirmButton = R.id.confirmButton;
    public static final int confirmPinInput = R.id.confirmPinInput;
    public static final int contact_list = R.id.contact_list;
    public static final int contentText = R.id.contentText;
    public static final int content_input = R.id.content_input;
    public static final int message_list = R.id.message_list;
    public static final int newPinInput = R.id.newPinInput;
    public static final int passwordInput = R.id.passwordInput;
    public static final int phone_input = R.id.phone_input;
    public static final int pick_contact_button = R.id.pick_contact_button;
    public static final int picker_close = R.id.picker_close;
    public static final int pukInput = R.id.pukInput;
    public static final int remainingAttemptsText = R.id.remainingAttemptsText;
    public static final int send_button = R.id.send_button;
    public static final int sheet_icon = R.id.sheet_icon;
    public static final int titleText = R.id.titleText;

    /**
     * The private constructor prevents instances, so only the static fields are used.
     */
    private ViewIds() {}
}
