package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The camera, a device the host can't have: it reads a QR code for the scanner that the app opened (zxing's
 * capture activity, started for a result). The scanner returns the code's text as zxing does and closes, and
 * the system hands the result to the activity that asked for it.
 */
public final class Camera {
    private Camera() {
    }

    public static void scan(FlutterHost host, String text) {
        host.run(100); // the host launches the scanner
        Intent request = null;
        for (Intent i : host.startedActivities) {
            if (Intents.Scan.ACTION.equals(i.getAction())) request = i;
        }
        Activity scanner = host.activity(CaptureActivity.class), asker = null;
        if (request == null || scanner == null) throw new IllegalStateException("No scanner is open");
        for (int i = 0; i < host.activities.size() && host.activities.get(i).get() != scanner; i++) {
            Activity a = host.activities.get(i).get();
            if (!a.isFinishing()) asker = a;
        }
        Intent result = new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, text)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        scanner.setResult(Activity.RESULT_OK, result);
        scanner.finish();
        shadowOf(asker).receiveResult(request, Activity.RESULT_OK, result);
    }
}
