/*
 * Each constant holds the R.string id of the same name. They are plain ints and turn into text
 * only through a Context or Resources lookup.
 */
package app.res;

import com.cmcc.travelerdialer.R;

/** String ids under the names that the code reads them by. */
public final class StringIds {
    /**
     * Entries are kept in alphabetical order, ignoring case, so a new id goes where its name
     * sorts.
     */
    public static final int activate_failed = R.string.activate_failed;
    public static final int activate_success = R.string.activate_success;
    public static final int confirm = R.string.confirm;
    public static final int contacts_permission_denied = R.string.contacts_permission_denied;
    public static final int deactivate_failed = R.string.deactivate_failed;
    public static final int deactivate_success = R.string.deactivate_success;
    public static final int download_activate_success = R.string.download_activate_success;
    public static final int download_failed = R.string.download_failed;
    public static final int download_success = R.string.download_success;
    public static final int downloading_title = R.string.downloading_title;
    public static final int failure_button = R.string.failure_button;
    public static final int newPinInvalid = R.string.newPinInvalid;
    public static final int no_contacts = R.string.no_contacts;
    public static final int pinMismatch = R.string.pinMismatch;
    public static final int processing = R.string.processing;
    public static final int pukEmpty = R.string.pukEmpty;
    public static final int pukHelp = R.string.pukHelp;
    public static final int pukLengthInvalid = R.string.pukLengthInvalid;
    public static final int pukRemainingAttempts = R.string.pukRemainingAttempts;
    public static final int success_button = R.string.success_button;

    /**
     * The private constructor prevents instances, so only the static fields are used.
     */
    private StringIds() {}
}
