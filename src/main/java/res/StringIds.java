/*
 * Maps the names the code uses to generated string ids, one R.string constant per field. Most
 * fields keep their resource name; defaultMessage is the exception. Several of these resources are
 * also reachable from resources.StringIds under other names, so editing a string's text changes it
 * everywhere it is read.
 */
package res;

import com.cmcc.travelerdialer.R;

/** String ids under the names that the code reads them by. */
public final class StringIds {
    /**
     * Also exposed as resources.StringIds.callAlerting; callStatusDialing below is also exposed as
     * callDialing there.
     */
    public static final int callStatusAlerting = R.string.callStatusAlerting;
    public static final int callStatusDefault = R.string.callStatusDefault;
    public static final int callStatusDialing = R.string.callStatusDialing;
    public static final int cancel = R.string.cancel;
    public static final int change_nickname_title = R.string.change_nickname_title;
    public static final int clip_label = R.string.clip_label;
    /**
     * Also exposed as resources.StringIds.okAction.
     */
    public static final int confirm = R.string.confirm;
    public static final int contact_detail_unavailable = R.string.contact_detail_unavailable;
    public static final int contact_permission_denied = R.string.contact_permission_denied;
    public static final int copied_toast = R.string.copied_toast;
    /**
     * The field is camelCase, but the resource is default_message.
     */
    public static final int defaultMessage = R.string.default_message;
    public static final int download_result_message = R.string.download_result_message;
    public static final int download_result_title = R.string.download_result_title;
    public static final int empty_name = R.string.empty_name;
    public static final int enable_profile = R.string.enable_profile;
    public static final int invalidNewPin = R.string.invalidNewPin;
    public static final int invalidPuk = R.string.invalidPuk;
    public static final int local_forward_disabled = R.string.local_forward_disabled;
    public static final int local_forward_enabled = R.string.local_forward_enabled;
    public static final int menu_action_title = R.string.menu_action_title;
    public static final int pinRequired = R.string.pinRequired;
    public static final int pin_cancel_not_allowed = R.string.pin_cancel_not_allowed;
    public static final int processing_profile = R.string.processing_profile;
    public static final int retry = R.string.retry;
    public static final int secure_call_disabled = R.string.secure_call_disabled;
    public static final int secure_call_enabled = R.string.secure_call_enabled;
    /**
     * The four status_ strings cover the sending, sent, delivered and failed states of a message.
     */
    public static final int status_delivered = R.string.status_delivered;
    public static final int status_failed = R.string.status_failed;
    public static final int status_sending = R.string.status_sending;
    public static final int status_sent = R.string.status_sent;
    public static final int title_contacts = R.string.title_contacts;
    public static final int title_keypad = R.string.title_keypad;
    public static final int title_recents = R.string.title_recents;
    /**
     * The three translation_promo_ strings are separate resources, each with its own field.
     */
    public static final int translation_promo_dismiss_message = R.string.translation_promo_dismiss_message;
    public static final int translation_promo_hide_session = R.string.translation_promo_hide_session;
    public static final int translation_promo_never_show = R.string.translation_promo_never_show;
    public static final int usbServiceChannelName = R.string.usbServiceChannelName;
    public static final int usbServiceText = R.string.usbServiceText;
    public static final int usbServiceTitle = R.string.usbServiceTitle;

    private StringIds() {}
}
