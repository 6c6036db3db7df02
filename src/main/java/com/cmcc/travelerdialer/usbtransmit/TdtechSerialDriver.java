/*
 * Recognizes a USB device by one vendor/product ID pair and exposes it as a single serial port
 * carried over bulk endpoints. The driver builds its only port at construction, and getPorts wraps
 * that same port in a new one-element list on each call. Opening the port claims the interface at
 * index 4 on the already-set inherited connection and stores its bulk IN and OUT endpoints in the
 * inherited endpoint fields. Line settings, buffer purging and modem control lines never reach the
 * device: setters only log or do nothing, and getters return constants.
 */
package com.cmcc.travelerdialer.usbtransmit;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TdtechSerialDriver implements UsbSerialDriver {

    private final String TAG = "TdtechSerialDriver";

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public TdtechSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new TdtechSerialPort(mDevice, 0);
    }

    /**
     * Builds a new map on every call, keyed by vendor ID, with each value listing the product IDs
     * accepted for that vendor.
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        final Map<Integer, int[]> supportedDevices = new LinkedHashMap<Integer, int[]>();
        supportedDevices.put(TDTECH_VID, new int[] {TDTECH_PID});
        return supportedDevices;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        ArrayList<UsbSerialPort> ports = new ArrayList<UsbSerialPort>();
        ports.add(mPort);
        return ports;
    }

    /**
     * A device with vendor 0x3466 and product 0x3301 returns true. The same vendor with any other
     * product finishes the loop without a match and returns false. An unknown vendor makes get
     * return null, which also gives false.
     */
    public static boolean supportsDevice(final UsbDevice device) {
        final Map<Integer, int[]> supportedDevices = getSupportedDevices();
        final int[] supportedProductIds = supportedDevices.get(device.getVendorId());

        if (supportedProductIds != null) {
            for (int productId : supportedProductIds) {
                if (device.getProductId() == productId) {
                    return true; // 只要VID/PID在表里就支持
                }
            }
        }
        return false;
    }

    // TDTECH 芯片参数
    private static final int TDTECH_VID = 0x3466;
    private static final int TDTECH_PID = 0x3301;

    public class TdtechSerialPort extends CommonUsbSerialPort {

        private static final int USB_READ_TIMEOUT_MILLIS = 5000;
        private static final int USB_WRITE_TIMEOUT_MILLIS = 5000;

        public TdtechSerialPort(UsbDevice device, int portNumber) {
            super(device, portNumber);
        }

        @Override
        public UsbSerialDriver getDriver() {
            return TdtechSerialDriver.this;
        }

        @Override
        public void openInt() throws IOException {
            Log.d(TAG, "Opening TDTECH device");

            // The interface used is index 4, so at least five interfaces must exist or
            // getInterface(4) would fail.
            if (mDevice.getInterfaceCount() < 5) {
                throw new IOException("TDTECH device doesn't have enough interfaces");
            }

            UsbInterface usbInterface = mDevice.getInterface(4);

            // force=true asks Android to detach any kernel driver currently bound to the interface
            // before claiming it.
            if (!mConnection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim TDTECH interface 4");
            }

            UsbEndpoint usbReadEndpoint = null;
            UsbEndpoint usbWriteEndpoint = null;

            // Non-bulk endpoints are skipped. If several bulk endpoints share a direction, the
            // last one found is kept.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        usbReadEndpoint = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbWriteEndpoint = endpoint;
                    }
                }
            }

            if (usbReadEndpoint == null || usbWriteEndpoint == null) {
                throw new IOException("Could not find TDTECH bulk endpoints");
            }

            // The fields are assigned only after both endpoints are found, so a failed open never
            // stores a single endpoint.
            mReadEndpoint = usbReadEndpoint;
            mWriteEndpoint = usbWriteEndpoint;

            Log.d(TAG, "TDTECH device opened successfully");
        }

        @Override
        public void closeInt() {
            // Failures while releasing are logged rather than thrown, so closing always reaches
            // the line that clears the connection.
            try {
                if (mConnection != null) {
                    UsbInterface usbInterface = mDevice.getInterface(4);
                    mConnection.releaseInterface(usbInterface);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error releasing TDTECH interface", e);
            }
            // With the connection cleared, a repeated closeInt skips the release step.
            mConnection = null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
            // 不设置串口参数，只记录日志
            Log.d(TAG, "Setting parameters: baud=" + baudRate +
                  ", data=" + dataBits + ", stop=" + stopBits + ", parity=" + parity);
        }

        /**
         * Both timeouts are fixed at 5000 ms and cannot be changed through this class.
         */
        public int getReadTimeout() {
            return USB_READ_TIMEOUT_MILLIS;
        }

        public int getWriteTimeout() {
            return USB_WRITE_TIMEOUT_MILLIS;
        }

        @Override
        public void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) {}


        /**
         * The modem-line getters report fixed states: DTR and RTS true, CD, CTS, DSR and RI false.
         * Because setDTR and setRTS ignore their argument, these values never change.
         */
        @Override
        public boolean getCD() {
            // 返回固定值
            return false;
        }

        @Override
        public boolean getCTS() {
            // 返回固定值
            return false;
        }

        @Override
        public boolean getDSR() {
            // 返回固定值
            return false;
        }

        @Override
        public boolean getDTR() {
            // 返回固定值
            return true;
        }

        @Override
        public void setDTR(boolean value) {
            // 空实现
        }

        @Override
        public boolean getRI() {
            // 返回固定值
            return false;
        }

        @Override
        public boolean getRTS() {
            // 返回固定值
            return true;
        }

        @Override
        public void setRTS(boolean value) {
            // 空实现
        }
    }

}
