package res;

import com.cmcc.travelerdialer.R;

/** String ids under the names that the code reads them by. */
public final class StringIds {
    public static final int defaultMessage = R.string.default_message;

    private StringIds() {}
}
