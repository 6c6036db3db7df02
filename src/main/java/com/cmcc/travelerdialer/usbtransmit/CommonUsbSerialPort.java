package com.cmcc.travelerdialer.usbtransmit;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

/**
 * Shared part of a vendor port: holds the connection and the bulk endpoint pair that the driver's
 * openInt() finds, and reads and writes them with bulk transfers.
 */
public abstract class CommonUsbSerialPort implements UsbSerialPort {

    /** Largest single bulk transfer handed to the connection by write(). */
    private static final int MAX_WRITE_CHUNK = 16 * 1024;

    protected final UsbDevice mDevice;
    protected final int mPortNumber;
    protected UsbDeviceConnection mConnection;
    protected UsbEndpoint mReadEndpoint;
    protected UsbEndpoint mWriteEndpoint;
    private final Object mWriteLock = new Object();

    public CommonUsbSerialPort(UsbDevice device, int portNumber) {
        mDevice = device;
        mPortNumber = portNumber;
    }

    /**
     * Claims the port's interface on mConnection and sets mReadEndpoint and mWriteEndpoint.
     */
    protected abstract void openInt() throws IOException;

    /**
     * Releases what openInt() claimed. The connection itself is closed by close().
     */
    protected abstract void closeInt();

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("USB connection is null");
        }
        if (mConnection != null) {
            throw new IOException("Port " + mPortNumber + " already open");
        }
        mConnection = connection;
        try {
            openInt();
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("Port " + mPortNumber + " has no bulk endpoints");
            }
        } catch (IOException | RuntimeException e) {
            // A failed open leaves nothing claimed and the connection closed.
            close();
            throw e;
        }
    }

    /**
     * Closing twice does nothing the second time. closeInt() may clear mConnection, so the
     * connection is taken first.
     */
    @Override
    public void close() {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) {
            return;
        }
        closeInt();
        mConnection = null;
        mReadEndpoint = null;
        mWriteEndpoint = null;
        connection.close();
    }

    @Override
    public boolean isOpen() {
        return mConnection != null;
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection connection = mConnection;
        UsbEndpoint endpoint = mReadEndpoint;
        if (connection == null || endpoint == null) {
            throw new IOException("Port " + mPortNumber + " not open");
        }
        long start = System.nanoTime();
        int count = connection.bulkTransfer(endpoint, dest, dest.length, timeout);
        if (count < 0) {
            // -1 stands for both a timeout and a failed transfer: only a return before the
            // timeout ran out (or any return when waiting without one) is a failure.
            long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
            if (timeout == 0 || elapsedMs < timeout) {
                throw new IOException("Bulk read failed on port " + mPortNumber);
            }
            return 0;
        }
        return count;
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        synchronized (mWriteLock) {
            UsbDeviceConnection connection = mConnection;
            UsbEndpoint endpoint = mWriteEndpoint;
            if (connection == null || endpoint == null) {
                throw new IOException("Port " + mPortNumber + " not open");
            }
            int offset = 0;
            while (offset < src.length) {
                int length = Math.min(src.length - offset, MAX_WRITE_CHUNK);
                long start = System.nanoTime();
                int count = connection.bulkTransfer(endpoint, src, offset, length, timeout);
                if (count <= 0) {
                    long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
                    if (timeout > 0 && elapsedMs >= timeout) {
                        throw new SerialTimeoutException("Bulk write timed out on port " + mPortNumber, offset);
                    }
                    throw new IOException("Bulk write failed on port " + mPortNumber + " after " + offset + " bytes");
                }
                offset += count;
            }
        }
    }
}
