/*
 * Maps the names that screens, dialogs and popups use to the generated layout ids, one R.layout
 * constant per field. Several field names differ from their layout file names, so a layout file is
 * found through the R reference, not through the field name.
 */
package res;

import com.cmcc.travelerdialer.R;

/** Layout ids under the names that the code reads them by. */
public final class LayoutRes {
    public static final int activitySimLockTest = R.layout.activity_sim_lock_test;
    public static final int activitySmsDetail = R.layout.activity_sms_detail;
    public static final int activity_custom_capture = R.layout.activity_custom_capture;
    public static final int activity_esim_download = R.layout.activity_esim_download;
    public static final int activity_main_call = R.layout.activity_main_call;
    public static final int activity_pin_input = R.layout.activity_pin_input;
    public static final int activity_puk_input = R.layout.activity_puk_input;
    public static final int activity_stk_input = R.layout.activity_stk_input;
    /**
     * The field drops the activity_ prefix that the layout file has.
     */
    public static final int call_setting = R.layout.activity_call_setting;
    public static final int dialog_delete_profile = R.layout.dialog_delete_profile;
    /**
     * dialog_message and message_dialog (messageDialog below) are two separate layout files.
     */
    public static final int dialog_message = R.layout.dialog_message;
    public static final int dialog_pin_input = R.layout.dialog_pin_input;
    public static final int fragmentRecents = R.layout.fragment_recents;
    public static final int fragment_contacts = R.layout.fragment_contacts;
    public static final int fragment_dial = R.layout.fragment_dial;
    public static final int item_chat = R.layout.item_chat;
    public static final int item_message = R.layout.item_message;
    public static final int item_simple = R.layout.item_simple;
    /**
     * Points at popup_keypad; the field name reverses the file name's word order.
     */
    public static final int keypadPopup = R.layout.popup_keypad;
    public static final int messageDialog = R.layout.message_dialog;
    public static final int optionDialog = R.layout.dialog_option;
    public static final int popupRecentActions = R.layout.popup_recent_actions;
    public static final int popup_contact_actions = R.layout.popup_contact_actions;
    public static final int progressResultDialog = R.layout.dialog_progress_result;
    public static final int simpleProgressDialog = R.layout.dialog_simple_progress;
    /**
     * Points at popup_sms_actions.
     */
    public static final int smsActionsLayout = R.layout.popup_sms_actions;
    /**
     * Points at activity_sms_list.
     */
    public static final int smsListLayout = R.layout.activity_sms_list;

    private LayoutRes() {}
}
