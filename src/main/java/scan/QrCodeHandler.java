package scan;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import esim.ui.EsimDownloadStarter;

/**
 * Turns a scanned eSIM activation code, "LPA:1$smdp$matchingId", into a download.
 */
public final class QrCodeHandler {
    public static final String TAG = "QRCodeUtils";
    public static final String PREFIX = "LPA:1$";

    private QrCodeHandler() {
    }

    /**
     * A null result (the scan was cancelled) does nothing. A code that doesn't parse is shown in a
     * toast and starts nothing; a good one starts the download with its address and matching id.
     */
    public static void handleScanResult(Context context, String contents, EsimDownloadStarter starter) {
        if (contents == null) {
            Log.d(TAG, "Scan cancelled");
            return;
        }
        String[] code = parseActivationCode(contents);
        if (code == null) {
            Log.w(TAG, "Not an eSIM activation code: " + contents);
            Toast.makeText(context, "Invalid eSIM QR code: " + contents, Toast.LENGTH_LONG).show();
            return;
        }
        starter.startDownload(code[0], code[1]);
    }

    /**
     * Returns {smdp, matchingId}, or null when the text is not "LPA:1$" followed by a non-empty
     * SM-DP+ address and a matching id (which may be empty). Fields after the matching id are
     * ignored.
     */
    public static String[] parseActivationCode(String text) {
        String code = text.trim();
        if (!code.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return null;
        }
        String[] fields = code.substring(PREFIX.length()).split("\\$", -1);
        if (fields.length < 2 || fields[0].trim().isEmpty()) {
            return null;
        }
        return new String[]{fields[0].trim(), fields[1].trim()};
    }
}
