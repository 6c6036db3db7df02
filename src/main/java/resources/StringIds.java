/*
 * A second table of string ids, each field copying one R.string constant.
 */
package resources;

import com.cmcc.travelerdialer.R;

/** String ids under the names that the code reads them by. */
public final class StringIds {
    public static final int callAlerting = R.string.callStatusAlerting;
    public static final int callDialing = R.string.callStatusDialing;
    public static final int callEnded = R.string.callEnded;
    public static final int codeCopiedToast = R.string.codeCopiedToast;
    public static final int copyAction = R.string.copyAction;
    public static final int incomingSmsTitle = R.string.incomingSmsTitle;
    /**
     * okAction, callAlerting and callDialing point at the same resources as res.StringIds'
     * confirm, callStatusAlerting and callStatusDialing.
     */
    public static final int okAction = R.string.confirm;
    public static final int smsSenderFormat = R.string.smsSenderFormat;
    public static final int unknownSender = R.string.unknownSender;

    private StringIds() {}
}
