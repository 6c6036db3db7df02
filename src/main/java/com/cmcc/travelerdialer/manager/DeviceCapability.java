package com.cmcc.travelerdialer.manager;

/**
 * Capabilities of the USB device that the capability authentication grants (UsbDeviceController).
 */
public enum DeviceCapability {
    CALLING,
    NFC
}
