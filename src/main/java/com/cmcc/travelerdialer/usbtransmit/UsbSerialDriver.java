package com.cmcc.travelerdialer.usbtransmit;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver for one attached USB device, holding the serial ports the device offers.
 */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    /**
     * Ports in port-number order; creating them does not open or claim anything.
     */
    List<UsbSerialPort> getPorts();
}
