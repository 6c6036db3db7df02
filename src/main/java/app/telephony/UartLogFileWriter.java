package app.telephony;

import android.content.Context;

import java.io.IOException;

/**
 * Writes the raw bytes of the modem's UART-log port into uart_log/uart_log_yyyyMMdd_HHmmss.log.
 */
public class UartLogFileWriter extends LogFileWriter {

    public UartLogFileWriter() {
        super("uart_log");
    }

    public void open(Context context) throws IOException {
        init(context);
    }
}
