package com.cmcc.travelerdialer.usbtransmit;

/**
 * Device identity checks shared by the drivers, the modem controller and the log captures.
 */
public final class UsbId {

    private UsbId() {
    }

    /**
     * True for the vendor/product pairs FibocomMc661SerialDriver lists (VID 0x2CB7, PID 0x0A0B or
     * 0x0A0C).
     */
    public static boolean isFiboMc661(int vendorId, int productId) {
        int[] productIds = FibocomMc661SerialDriver.getSupportedDevices().get(vendorId);
        if (productIds != null) {
            for (int id : productIds) {
                if (id == productId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Capability authentication is a licence gate. The code names no product that is exempt from
     * it, so every product name, known, unknown or null, requires it.
     */
    public static boolean isCapabilityAuthRequired(String productName) {
        return true;
    }
}
