/*
 * Captures the modem's log output from its second serial port into a file. start() opens the USB
 * device, probes a serial driver and picks port index 1. It opens that port at 115200 baud with 8
 * data bits, 1 stop bit and parity value 0, then wraps it in a SerialSocket whose listener sends
 * each received chunk to a UartLogFileWriter. An I/O error reported by the socket drops the socket
 * and port, so the next start() reopens them. The file writer is created once and kept across
 * restarts.
 */
package com.cmcc.travelerdialer.manager;

import app.telephony.UartLogFileWriter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cmcc.travelerdialer.usbtransmit.SerialListener;
import com.cmcc.travelerdialer.usbtransmit.SerialSocket;
import com.cmcc.travelerdialer.usbtransmit.UsbId;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialDriver;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialPort;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialProber;

import java.io.IOException;
import java.util.List;

/**
 * 打开索引为 1 的 UART 端口并抓取日志，原始字节交给 {@link UartLogFileWriter} 写入文件。
 */
public class UartLogCaptureController {

    private static final String TAG = "UartLogCapture";

    /** UART 日志端口索引 */
    public static final int UART_LOG_PORT_INDEX = 1;

    private static volatile UartLogCaptureController instance;

    private final Context appContext;
    private SerialSocket uartSocket;
    private UsbSerialPort uartPort;
    private UartLogFileWriter fileWriter;

    private final SerialListener uartLogListener = new SerialListener() {
        @Override
        public void onSerialConnect(int usbId) {
            Log.d(TAG, "UART log serial connected, state=" + usbId);
        }

        @Override
        public void onSerialIoError(Exception e) {
            Log.w(TAG, "UART log serial IO error: " + e.getMessage());
            // Dropping the socket and port makes isCapturing() false, so a later start() reopens
            // the port.
            releaseStaleSocket();
        }

        @Override
        public void onSerialRead(byte[] data) {
            // The field is copied to a local before use; null or empty chunks are not written.
            UartLogFileWriter writer = fileWriter;
            if (writer != null && data != null && data.length > 0) {
                writer.write(data);
            }
        }
    };

    private UartLogCaptureController(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
    }

    @NonNull
    public static UartLogCaptureController getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (UartLogCaptureController.class) {
                if (instance == null) {
                    instance = new UartLogCaptureController(context);
                }
            }
        }
        return instance;
    }

    /**
     * All three conditions must hold; a port left in place after a failed open does not count as
     * capturing.
     */
    private boolean isCapturing() {
        return uartSocket != null && uartPort != null && uartPort.isOpen();
    }

    /**
     * 打开第 2 个 UART 端口（index=1）并开始抓取日志。
     */
    public void start(@Nullable UsbDevice device) {
        if (device == null) {
            Log.w(TAG, "start skipped: device is null");
            return;
        }
        if (isCapturing()) {
            Log.d(TAG, "UART log capture already active");
            return;
        }

        // Clears references left by an earlier failed or broken session before a new connection is
        // opened.
        releaseStaleSocket();

        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.w(TAG, "start skipped: UsbManager is null");
            return;
        }

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.w(TAG, "start skipped: cannot open USB connection for uart log");
            return;
        }

        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            Log.w(TAG, "start skipped: no serial driver");
            // Each exit after openDevice closes the connection so it does not stay claimed.
            connection.close();
            return;
        }

        List<UsbSerialPort> ports = driver.getPorts();
        // Example: with three ports this is ports.get(1); with one port it is null and start()
        // returns.
        uartPort = selectUartLogPort(device, ports);
        if (uartPort == null) {
            Log.w(TAG, "start skipped: no uart log port, portCount=" + ports.size());
            connection.close();
            return;
        }

        try {
            // The writer is assigned only after open() succeeds, so a failed open leaves it null
            // and start() retries it next time; an existing writer is reused.
            if (fileWriter == null) {
                UartLogFileWriter writer = new UartLogFileWriter();
                writer.open(appContext);
                fileWriter = writer;
            }

            // The port must be open and configured before the socket connects, because connect()
            // starts delivering reads to the listener.
            uartPort.open(connection);
            uartPort.setParameters(115200, 8, 1, 0);

            uartSocket = new SerialSocket(appContext, connection, uartPort);
            uartSocket.connect(uartLogListener);
            Log.i(TAG, "UART log capture started on port index " + UART_LOG_PORT_INDEX
                    + ", totalPorts=" + ports.size());
        } catch (IOException e) {
            Log.e(TAG, "Failed to start UART log capture", e);
            // On failure the socket and port references are cleared and the connection closed,
            // while the file writer stays open for the next attempt.
            releaseStaleSocket();
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error starting UART log capture", e);
            releaseStaleSocket();
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Nullable
    private UsbSerialPort selectUartLogPort(@Nullable UsbDevice device,
                                            @Nullable List<UsbSerialPort> ports) {
        if (device == null || ports == null || ports.isEmpty()) {
            return null;
        }
        // Devices matched by this UsbId check return null with no warning log when they expose one
        // port or fewer.
        if (UsbId.isFiboMc661(device.getVendorId(), device.getProductId())
                && ports.size() <= 1) {
            return null;
        }
        if (ports.size() > UART_LOG_PORT_INDEX) {
            return ports.get(UART_LOG_PORT_INDEX);
        }
        Log.w(TAG, "UART log port index " + UART_LOG_PORT_INDEX
                + " unavailable, portCount=" + ports.size());
        return null;
    }

    /**
     * A failing disconnect is only logged; both references are cleared either way, and the port is
     * cleared even when there is no socket.
     */
    private void releaseStaleSocket() {
        if (uartSocket != null) {
            try {
                uartSocket.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "releaseStaleSocket: " + e.getMessage());
            }
            uartSocket = null;
        }
        uartPort = null;
    }
}
