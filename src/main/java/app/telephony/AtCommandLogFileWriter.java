package app.telephony;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the AT traffic of one connection as text lines into at_log/at_log_yyyyMMdd_HHmmss.log:
 * time, direction ("TX>" or "RX<") and the text as sent or received.
 */
public class AtCommandLogFileWriter extends LogFileWriter {

    public AtCommandLogFileWriter() {
        super("at_log");
    }

    public void start(Context context) throws IOException {
        init(context);
    }

    public void write(String direction, String text) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + direction + " " + text + (text.endsWith("\n") ? "" : "\n");
        write(line.getBytes(StandardCharsets.UTF_8));
    }
}
