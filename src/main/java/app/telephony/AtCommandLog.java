package app.telephony;

import java.nio.charset.StandardCharsets;

/**
 * The AT log session of the current connection. AtSerialListener replaces the session under LOCK
 * on connect; sent commands and received bytes are written to it while it is set.
 */
public abstract class AtCommandLog {

    public static final Object LOCK = new Object();
    public static AtCommandLogFileWriter session;

    public static void logReceived(byte[] data) {
        AtCommandLogFileWriter writer;
        synchronized (LOCK) {
            writer = session;
        }
        if (writer != null) {
            writer.write("RX<", new String(data, StandardCharsets.UTF_8));
        }
    }

    /**
     * Closes the file after its queued writes and ends the session. Closing with no session does
     * nothing.
     */
    public static void close() {
        synchronized (LOCK) {
            if (session != null) {
                session.stop();
                session.executor.shutdown();
                session = null;
            }
        }
    }
}
