package app.res;

import com.cmcc.travelerdialer.R;

/** Layout ids under the names that the code reads them by. */
public final class LayoutRes {
    public static final int dialog_contact_picker = R.layout.dialog_contact_picker;
    public static final int dialog_sms_new = R.layout.dialog_sms_new;
    public static final int item_contact = R.layout.item_contact;
    public static final int pukInputDialog = R.layout.dialog_puk_input;
    public static final int stkInputDialog = R.layout.dialog_stk_input;

    private LayoutRes() {}
}
