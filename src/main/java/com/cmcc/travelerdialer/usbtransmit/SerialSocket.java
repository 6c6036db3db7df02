package com.cmcc.travelerdialer.usbtransmit;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

/**
 * Runs one opened UsbSerialPort: a read thread hands every bulk transfer that arrives on the port
 * to the SerialListener, and write() sends bytes out through the port.
 */
public class SerialSocket implements Runnable {

    private static final String TAG = "SerialSocket";
    /** A read waits at most this long, so a disconnect ends the read thread within it. */
    private static final int READ_TIMEOUT_MILLIS = 200;
    private static final int WRITE_TIMEOUT_MILLIS = 2000;
    /** A multiple of every bulk packet size. */
    private static final int READ_BUFFER_SIZE = 16 * 1024;

    private final Context context;
    private final UsbDeviceConnection connection;
    private final UsbSerialPort serialPort;
    private volatile SerialListener listener;
    private volatile boolean connected;

    public SerialSocket(Context context, UsbDeviceConnection connection, UsbSerialPort serialPort) {
        this.context = context.getApplicationContext();
        this.connection = connection;
        this.serialPort = serialPort;
    }

    /**
     * The listener hears onSerialConnect(1) before the read thread starts, so it is set up before
     * the first bytes come in.
     */
    public void connect(SerialListener listener) throws IOException {
        if (connected) {
            throw new IOException("already connected");
        }
        if (!serialPort.isOpen()) {
            throw new IOException("serial port not open");
        }
        this.listener = listener;
        connected = true;
        listener.onSerialConnect(1);
        new Thread(this, TAG + "-read").start();
    }

    /**
     * Stops the read thread and closes the port with its connection. No listener call follows.
     */
    public void disconnect() {
        connected = false;
        listener = null;
        try {
            serialPort.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed: " + e.getMessage());
        }
    }

    /**
     * @param logData also logs the byte count, for traffic not logged elsewhere
     */
    public void write(byte[] data, boolean logData) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        if (logData) {
            Log.d(TAG, "write " + data.length + " bytes on " + serialPort);
        }
        serialPort.write(data, WRITE_TIMEOUT_MILLIS);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            while (connected) {
                int count = serialPort.read(buffer, READ_TIMEOUT_MILLIS);
                SerialListener current = listener;
                if (count > 0 && current != null) {
                    current.onSerialRead(Arrays.copyOf(buffer, count));
                }
            }
        } catch (Exception e) {
            // After disconnect() the closed connection fails the read; only a failure while still
            // connected is reported.
            SerialListener current = listener;
            if (connected && current != null) {
                connected = false;
                current.onSerialIoError(e);
            }
        }
    }
}
