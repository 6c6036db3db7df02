package app.serial;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;

import com.cmcc.travelerdialer.usbtransmit.SerialSocket;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialPort;

/**
 * One opened serial port of the modem with the socket that reads and writes it.
 */
public final class SerialConnection {

    public final SerialSocket ioManager;

    public SerialConnection(Context context, UsbDeviceConnection connection, UsbSerialPort port) {
        this.ioManager = new SerialSocket(context, connection, port);
    }
}
