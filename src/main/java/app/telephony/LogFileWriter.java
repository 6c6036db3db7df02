package app.telephony;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Writes the raw bytes of the modem's CP-log port into a file under the app's files directory
 * (cp_log/cp_log_yyyyMMdd_HHmmss.log). Writes run in order on one background thread.
 */
public class LogFileWriter {

    private static final String TAG = "LogFileWriter";

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String name;
    private OutputStream out;

    public LogFileWriter() {
        this("cp_log");
    }

    /**
     * @param name the folder and the file-name prefix
     */
    protected LogFileWriter(String name) {
        this.name = name;
    }

    /**
     * Opens a new file; external app storage is used when present, internal storage otherwise.
     */
    public void init(Context context) throws IOException {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + "_" + stamp + ".log");
        out = new BufferedOutputStream(new FileOutputStream(file, true));
        Log.i(TAG, "Logging to " + file);
    }

    /**
     * The bytes are copied, so the caller may reuse its array. Nothing is written before init()
     * or after stop().
     */
    public void write(byte[] data) {
        final byte[] copy = data.clone();
        try {
            executor.execute(() -> {
                OutputStream stream = out;
                if (stream == null) {
                    return;
                }
                try {
                    stream.write(copy);
                    stream.flush();
                } catch (IOException e) {
                    Log.w(TAG, name + " write failed: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, name + " writer already shut down");
        }
    }

    /**
     * Closes the file once the writes queued before this call are done.
     */
    public void stop() {
        try {
            executor.execute(() -> {
                OutputStream stream = out;
                out = null;
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.w(TAG, name + " close failed: " + e.getMessage());
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, name + " writer already shut down");
        }
    }
}
