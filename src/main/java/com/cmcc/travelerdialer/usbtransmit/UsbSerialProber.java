package com.cmcc.travelerdialer.usbtransmit;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Picks the vendor driver for an attached device by its VID/PID: FibocomMc661SerialDriver or
 * TdtechSerialDriver.
 */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    /**
     * A new driver for the device, or null for a null device or one neither driver lists.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (device == null) {
            return null;
        }
        if (UsbId.isFiboMc661(device.getVendorId(), device.getProductId())) {
            return new FibocomMc661SerialDriver(device);
        }
        if (TdtechSerialDriver.supportsDevice(device)) {
            return new TdtechSerialDriver(device);
        }
        return null;
    }

    /**
     * The first attached device that a driver supports, in UsbManager's device-list order, or null.
     */
    public static UsbDevice findFirstSupportedDevice(UsbManager manager) {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (DEFAULT_PROBER.probeDevice(device) != null) {
                return device;
            }
        }
        return null;
    }
}
