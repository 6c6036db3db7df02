package app.serial;

/**
 * Events of one serial connection as the AT and voice ports take them.
 */
public interface SerialEventListener {

    /**
     * Status 1 means connected.
     */
    void onConnected(int status);

    void onSerialRead(byte[] data);

    void onIoError(Exception e);
}
