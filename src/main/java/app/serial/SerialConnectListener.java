package app.serial;

import com.cmcc.travelerdialer.usbtransmit.SerialListener;

/**
 * Passes a socket's events on to a SerialEventListener. After an I/O error the connection's socket
 * is closed, so the port can be opened again.
 */
public final class SerialConnectListener implements SerialListener {

    public final SerialConnection connection;
    public final SerialEventListener listener;

    public SerialConnectListener(SerialConnection connection, SerialEventListener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    @Override
    public void onSerialConnect(int flag) {
        listener.onConnected(flag);
    }

    @Override
    public void onSerialRead(byte[] data) {
        listener.onSerialRead(data);
    }

    @Override
    public void onSerialIoError(Exception e) {
        connection.ioManager.disconnect();
        listener.onIoError(e);
    }
}
