/*
 * Streams raw bytes from one serial port of a USB modem into a log file. start opens the device,
 * probes a serial driver, picks the port at CP_LOG_PORT_INDEX, opens it and attaches a
 * SerialSocket whose listener writes each non-empty chunk it reads into a LogFileWriter created on
 * first use. The port and socket fields are shared state: isCapturing stops a second start while
 * they are live, and releaseStaleSocket clears them after IO errors or a failed start so the next
 * start can reopen. getInstance hands out one instance per process.
 */
package com.cmcc.travelerdialer.manager;

import app.telephony.LogFileWriter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.cmcc.travelerdialer.usbtransmit.SerialListener;
import com.cmcc.travelerdialer.usbtransmit.SerialSocket;
import com.cmcc.travelerdialer.usbtransmit.UsbId;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialDriver;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialPort;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class CpLogCaptureController {

    private static final String TAG = "CpLogCapture";

    /**
     * Zero-based position in the driver's port list, so the third port is used and a device must
     * expose at least three ports.
     */
    public static final int CP_LOG_PORT_INDEX = 2;

    /**
     * volatile so a thread that sees a non-null value also sees a fully constructed instance,
     * which the double-checked lock in getInstance depends on.
     */
    private static volatile CpLogCaptureController instance;

    private final Context appContext;
    /**
     * Created once on the first start that gets past port selection and kept across restarts;
     * releaseStaleSocket does not clear it.
     */
    private LogFileWriter fileWriter;
    private SerialSocket cpSocket;
    private UsbSerialPort cpPort;

    private final SerialListener cpLogListener = new SerialListener() {
        @Override
        public void onSerialConnect(int type) {
            Log.d(TAG, "CP log serial connected, state=" + type);
        }

        @Override
        public void onSerialRead(byte[] data) {
            // The field is read once into a local so the null check and the write use the same
            // writer.
            LogFileWriter writer = fileWriter;
            if (writer != null && data != null && data.length > 0) {
                writer.write(data);
            }
        }

        @Override
        public void onSerialIoError(Exception e) {
            Log.w(TAG, "CP log serial IO error: " + e.getMessage());
            // Clearing socket and port makes isCapturing false, so a later start opens a fresh
            // connection instead of returning early.
            releaseStaleSocket();
        }
    };

    private CpLogCaptureController(Context context) {
        // Holds the application context, so the singleton keeps no activity alive.
        this.appContext = context.getApplicationContext();
    }

    public static CpLogCaptureController getInstance(Context context) {
        if (instance == null) {
            synchronized (CpLogCaptureController.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two instances; the context of the first caller is the one kept.
                if (instance == null) {
                    instance = new CpLogCaptureController(context);
                }
            }
        }
        return instance;
    }

    private boolean isCapturing() {
        // Capture counts as active only with both fields set and the port still reporting open.
        return cpSocket != null && cpPort != null && cpPort.isOpen();
    }

    private void releaseStaleSocket() {
        if (cpSocket != null) {
            try {
                // Disconnect errors are logged and swallowed; both fields are cleared either way,
                // and cpPort is cleared even when no socket existed.
                cpSocket.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "releaseStaleSocket: " + e.getMessage());
            }
            cpSocket = null;
        }
        cpPort = null;
    }

    private UsbSerialPort selectCpLogPort(UsbDevice device, List<UsbSerialPort> ports) {
        if (device == null || ports == null || ports.isEmpty()) {
            return null;
        }
        // For devices this check matches, a list of two or fewer ports returns null without the
        // warning below; other devices reach the same result through the general check.
        if (UsbId.isFiboMc661(device.getVendorId(), device.getProductId())) {
            if (ports.size() <= CP_LOG_PORT_INDEX) {
                return null;
            }
        }
        if (ports.size() > CP_LOG_PORT_INDEX) {
            return ports.get(CP_LOG_PORT_INDEX);
        }
        Log.w(TAG, "CP log port index " + CP_LOG_PORT_INDEX + " unavailable, portCount=" + ports.size());
        return null;
    }

    public void start(UsbDevice device) {
        if (device == null) {
            Log.w(TAG, "start skipped: device is null");
            return;
        }
        if (isCapturing()) {
            Log.d(TAG, "CP log capture already active");
            return;
        }

        // Reaching here means no live capture, so any leftover socket or port from an earlier
        // session is dropped before a new connection is opened.
        releaseStaleSocket();

        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.w(TAG, "start skipped: UsbManager is null");
            return;
        }

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.w(TAG, "start skipped: cannot open USB connection for CP log");
            return;
        }

        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            Log.w(TAG, "start skipped: no serial driver");
            // Each early exit after openDevice closes the connection it opened.
            connection.close();
            return;
        }

        List<UsbSerialPort> ports = driver.getPorts();
        cpPort = selectCpLogPort(device, ports);
        if (cpPort == null) {
            Log.w(TAG, "start skipped: no CP log port, portCount=" + ports.size());
            connection.close();
            return;
        }

        try {
            // The writer is ready before the socket connects, so the first chunks read already
            // have somewhere to go.
            if (fileWriter == null) {
                LogFileWriter writer = new LogFileWriter();
                writer.init(appContext);
                fileWriter = writer;
            }
            cpPort.open(connection);
            cpPort.setParameters(115200, 8, 1, 0);
            cpSocket = new SerialSocket(appContext, connection, cpPort);
            // From here on, incoming data and IO errors arrive through cpLogListener.
            cpSocket.connect(cpLogListener);
            Log.i(TAG, "CP log capture started on port index " + CP_LOG_PORT_INDEX + ", totalPorts=" + ports.size());
        } catch (IOException e) {
            Log.e(TAG, "Failed to start CP log capture", e);
            // Clearing the fields and closing the connection leaves the controller as it was
            // before start, so a retry is possible.
            releaseStaleSocket();
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error starting CP log capture", e);
            releaseStaleSocket();
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }
}
