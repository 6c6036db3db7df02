/*
 * Exposes a USB modem as five serial ports. Port i reads and writes through the bulk endpoints of
 * USB interface 2 + i. The constructor creates all five port objects at once but touches no
 * hardware. Each port's openInt checks that its interface exists, claims it, and picks one bulk IN
 * and one bulk OUT endpoint, releasing the claim if either is missing. closeInt releases the
 * claim. Line settings and modem control lines do nothing or report fixed values.
 */
package com.cmcc.travelerdialer.usbtransmit;

import app.at.AtCommandFormatter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fibocom MC661 多串口驱动：共 {@link #SERIAL_INTERFACE_COUNT} 个端口，端口 idx 依次对应从
 * {@link #FIRST_SERIAL_INTERFACE_INDEX} 起的 USB interface，经该接口的 Bulk IN/OUT 读写。
 */
public class FibocomMc661SerialDriver implements UsbSerialDriver {

    /**
     * The simple class name, used for log output and returned by getTag.
     */
    private static final String TAG = FibocomMc661SerialDriver.class.getSimpleName();
    /** 端口 0 对应的 USB interface 序号。 */
    private static final int FIRST_SERIAL_INTERFACE_INDEX = 2;
    /** 驱动提供的串口数量。 */
    private static final int SERIAL_INTERFACE_COUNT = 5;

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts = new ArrayList<>();

    public FibocomMc661SerialDriver(UsbDevice device) {
        mDevice = device;
        // Ports get indices 0 to 4 even if the device has fewer interfaces; a missing interface
        // only shows up later as an IOException from openInt.
        for (int i = 0; i < SERIAL_INTERFACE_COUNT; i++) {
            mPorts.add(new FibocomMc661SerialPort(device, i));
        }
    }

    public static Map<Integer, int[]> getSupportedDevices() {
        // A new insertion-ordered map is built on every call, holding one key mapped to two values
        // in array order.
        final Map<Integer, int[]> supportedDevices = new LinkedHashMap<>();
        supportedDevices.put(
                11447,
                new int[]{
                    2572,
                    2571
                });
        return supportedDevices;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // Returns the internal list itself, so every caller sees the same five port objects.
        return mPorts;
    }

    public class FibocomMc661SerialPort extends CommonUsbSerialPort {

        /**
         * Set by openInt and cleared by closeInt; closeInt releases only this interface.
         */
        private UsbInterface mDataInterface;
        public FibocomMc661SerialPort(UsbDevice device, int portNumber) {
            super(device, portNumber);
        }

        @Override
        public UsbSerialDriver getDriver() {
            return FibocomMc661SerialDriver.this;
        }

        @Override
        public void openInt() throws IOException {
            // For example, port 3 maps to interface 5, so the device needs at least 6 interfaces;
            // with exactly 5, 5 >= 5 throws.
            int deviceInterfaceIndex = FIRST_SERIAL_INTERFACE_INDEX + mPortNumber;
            if (deviceInterfaceIndex >= mDevice.getInterfaceCount()) {
                throw new IOException("Fibocom MC661: invalid interface index " + deviceInterfaceIndex
                        + " (count=" + mDevice.getInterfaceCount() + ")");
            }
            mDataInterface = mDevice.getInterface(deviceInterfaceIndex);
            // Fewer than two endpoints cannot hold both an IN and an OUT. The loop below still
            // checks that both are bulk.
            if (mDataInterface.getEndpointCount() < 2) {
                throw new IOException("Fibocom MC661: interface " + deviceInterfaceIndex + " has no bulk pair");
            }
            // mConnection is used here without a null check, so it must be set before openInt
            // runs. Passing true lets Android detach a kernel driver bound to the interface.
            if (!mConnection.claimInterface(mDataInterface, true)) {
                throw new IOException(AtCommandFormatter.withPrefix(
                        deviceInterfaceIndex, "Fibocom MC661: could not claim interface "));
            }
            UsbEndpoint readEndpoint = null;
            UsbEndpoint writeEndpoint = null;
            // Non-bulk endpoints are skipped. If several bulk endpoints share a direction, the
            // last one found is used.
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    writeEndpoint = endpoint;
                }
            }
            // Releasing before throwing keeps the interface from staying claimed after a failed
            // open, so a later open can claim it again.
            if (readEndpoint == null || writeEndpoint == null) {
                try {
                    mConnection.releaseInterface(mDataInterface);
                } catch (Exception ignored) {
                    // ignore
                }
                throw new IOException(AtCommandFormatter.withPrefix(
                        deviceInterfaceIndex, "Fibocom MC661: bulk endpoints missing on interface "));
            }
            // Stored in fields inherited from CommonUsbSerialPort.
            mReadEndpoint = readEndpoint;
            mWriteEndpoint = writeEndpoint;
            Log.d(TAG, "Opened port "
                    + mPortNumber
                    + " (iface "
                    + deviceInterfaceIndex
                    + ") "
                    + mReadEndpoint
                    + " / "
                    + mWriteEndpoint);
        }

        @Override
        public void closeInt() {
            // Release failures are logged, not thrown, so close always finishes. Clearing the
            // field afterwards makes a second close skip the release.
            if (mDataInterface != null && mConnection != null) {
                try {
                    mConnection.releaseInterface(mDataInterface);
                } catch (Exception e) {
                    Log.w(TAG, "releaseInterface failed", e);
                }
            }
            mDataInterface = null;
        }

        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) {
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
            // These values are only logged; nothing is sent to the device.
            Log.d(TAG, "setParameters ignored (vendor bulk): baud=" + baudRate + " data=" + dataBits
                    + " stop=" + stopBits + " parity=" + parity);
        }

        @Override
        public boolean getCD() {
            return false;
        }

        @Override
        public boolean getCTS() {
            return false;
        }

        @Override
        public boolean getDSR() {
            return false;
        }

        @Override
        public boolean getDTR() {
            // DTR and RTS always read true and their setters ignore the value. CD, CTS, DSR and RI
            // always read false.
            return true;
        }

        @Override
        public void setDTR(boolean value) {
        }

        @Override
        public boolean getRI() {
            return false;
        }

        @Override
        public boolean getRTS() {
            return true;
        }

        @Override
        public void setRTS(boolean value) {
        }
    }

    public static String getTag() {
        return TAG;
    }
}
