package com.cmcc.travelerdialer.usbtransmit;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device, read and written through bulk transfers.
 */
public interface UsbSerialPort {

    UsbSerialDriver getDriver();

    /**
     * Claims the port's interface on the given connection. The port owns the connection from here
     * on and closes it in {@link #close()}.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    boolean isOpen();

    /**
     * Reads one bulk transfer into dest. Returns the byte count, 0 when the timeout passed without
     * data; timeout 0 waits until data arrives or the connection closes.
     */
    int read(byte[] dest, int timeout) throws IOException;

    /**
     * Writes all of src in bulk transfers; a transfer that fails or times out ends it with an
     * IOException (SerialTimeoutException for a timeout, carrying the bytes already sent).
     */
    void write(byte[] src, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;

    boolean getCD() throws IOException;

    boolean getCTS() throws IOException;

    boolean getDSR() throws IOException;

    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRI() throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;
}
