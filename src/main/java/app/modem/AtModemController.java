/*
 * Drives the AT-command side of a USB modem. openPort probes the device, picks the AT serial port,
 * opens it and connects it to AtSerialListener, which on connect builds the AtChannel and later
 * calls initModem. initModem links the SIM-unlock and STK singletons to this controller and starts
 * a chain: SIM status into onSimStatus, then CEREG?, then CIREG?. sendAt is the path for queued
 * commands, the static helpers parse +URDL responses, and release takes everything down.
 */
package app.modem;

import app.log.DebugLog;
import app.serial.SerialConnectListener;
import app.serial.SerialConnection;
import app.stk.ui.SimUnlockController;
import app.stk.ui.StkController;
import app.telephony.AtCommandLog;
import app.usb.ResultCallback;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.cmcc.travelerdialer.manager.CpLogCaptureController;
import com.cmcc.travelerdialer.manager.UartLogCaptureController;
import com.cmcc.travelerdialer.usbtransmit.UsbId;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialDriver;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialPort;
import com.cmcc.travelerdialer.usbtransmit.UsbSerialProber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AtModemController {
    public static final String TAG = AtModemController.class.getName() + "DEVICE_AT";
    /**
     * Set on connect; the same reference is kept so it can be removed from the channel's listeners
     * on disconnect or IO error.
     */
    public UrcMessageListener urcListener;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    public static volatile AtModemController instance;
    //底层命令管理器
    public AtChannel commandManager;
    public final Context context;
    /**
     * Read by FotaCallback and GtAppOtaCallback when a result arrives, not when they are created.
     */
    public ResultCallback fotaListener;
    /**
     * Receivers of NAME:data URC strings; AtSerialListener.onUrc iterates a copy, so listeners may
     * change this list during dispatch.
     */
    public final ArrayList<UrcListener> listeners = new ArrayList<>();
    public final AtSerialListener serialListener = new AtSerialListener(this);
    /**
     * Written by AtSerialListener; gates incoming reads and the delayed initModem call.
     */
    public boolean connected;


    /**
     * Only the first caller's context is used, and only as its application context.
     */
    public static AtModemController getInstance(Context context) {
        if (instance == null) {
            synchronized (AtModemController.class) {
                if (instance == null) {
                    instance = new AtModemController(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public AtModemController(Context ctx) {
        this.context = ctx;
    }


    /**
     * Captures the text inside the first pair of double quotes; an empty pair is skipped.
     */
    private static final Pattern URDL_PATTERN = Pattern.compile("\"([^\"]+)\"");

    /**
     * Returns the first quoted text anywhere in the response, e.g. +URDL: "abc" gives abc; null
     * for empty input or no quotes.
     */
    public static String extractQuoted(String response) {
        if (response != null && !response.isEmpty()) {
            Matcher matcher = URDL_PATTERN.matcher(response);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * True if any line, split on LF or CRLF and trimmed, starts with +URDL: in any letter case.
     */
    public static boolean hasUrdl(String response) {
        if (response != null && !response.isEmpty()) {
            String[] lines = response.split("\\r?\\n");
            for (String line : lines) {
                if (line != null && line.trim().regionMatches(true, 0, "+URDL:", 0, 6)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the first +URDL: line only: '  +urdl: "ab" ' yields ab, while no such line, an empty
     * value or UNKNOWN in any case yields an empty string.
     */
    public static String extractUrdlValue(String response) {
        if (response == null || response.isEmpty()) {
            return "";
        }
        String[] lines = response.split("\\r?\\n");
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (!trimmed.regionMatches(true, 0, "+URDL:", 0, 6)) {
                continue;
            }

            String value = trimmed.substring(6).trim();
            // A lone quote would make substring(1, 0) throw, so the length check leaves it
            // unstripped.
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1).trim();
            }
            if (value.isEmpty() || "UNKNOWN".equalsIgnoreCase(value)) {
                return "";
            }
            return value;
        }
        return "";
    }

    /**
     * Tears down in order: SIM-unlock state reset and unlinked, STK session ended and cleared,
     * channel executors stopped and queues emptied, serial IO disconnected, AT log closed.
     * Afterwards sendAt finds no channel and answers with an empty string.
     */
    public void release() {
        if (this.simUnlockController != null) {
            this.simUnlockController.cancelUnlockNotification(null);
            this.simUnlockController.pinCallback = null;
            this.simUnlockController.pukCallback = null;
            this.simUnlockController.appContext = null;
            this.simUnlockController.simCommandSender = null;
            this.simUnlockController.simState = SimUnlockController.SIM_STATE_DEVICE_ERROR;
            this.simUnlockController.simStateName = "UNKNOWN";
            this.simUnlockController = null;
        }
        if (this.stkController != null) {
            StkController sc = this.stkController;
            sc.endSession();
            sc.sessionCommand = null;
            sc.sessionResponse = null;
            sc.context = null;
            sc.modem = null;
            sc.pendingInput = null;
            sc.pendingKey = null;
            sc.menuShown = false;
            sc.inputWaiting = false;
            sc.sessionActive = false;
            sc.sessionStartTime = 0L;
            this.stkController = null;
        }
        if (this.commandManager != null) {
            AtChannel cm = this.commandManager;
            // shutdownNow drops tasks not yet started and interrupts running ones.
            cm.timeoutScheduler.shutdownNow();
            cm.commandExecutor.shutdownNow();
            cm.commandQueue.clear();
            cm.pendingCommands.clear();
            cm.urcHandlers.clear();
            cm.urcListeners.clear();
            cm.segmentBuffer.clear();
            cm.expectedSegments = 0;
            cm.segmentStartTime = 0L;
            this.commandManager = null;
        }
        if (this.serialConnection != null) {
            this.serialConnection.ioManager.disconnect();
            this.serialConnection = null;
        }
        AtCommandLog.close();
    }

    /**
     * A null or empty number sends nothing and never calls the listener; otherwise D plus the
     * number, e.g. D123, goes out as a non-extended command.
     */
    public void dial(CommandResponseListener responseListener, String phoneNumber){
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Log.w(TAG, "dial blocked: phone number is null or empty, skip ATD");
            return;
        }
        String dialCommand = "D" + phoneNumber;
        sendAt(responseListener, dialCommand, false);
    }

    /**
     * Queues with a 20000 ms timeout, wrapping the listener so every outcome arrives as one
     * string; without a channel the listener gets an empty string at once.
     */
    public void sendAt(CommandResponseListener responseListener, String command, boolean extendedGet) {
        if (commandManager != null) {
            commandManager.enqueueCommand(command, extendedGet, 20000L, new AtResponseCallback(responseListener), null);
        } else {
            if (responseListener != null) {
                responseListener.onCommandResponse("");
            }
        }
    }

    public UsbSerialPort serialPort = null;
    public UsbSerialDriver usbDriver;
    public SerialConnection serialConnection;
    public StkController stkController;
    public SimUnlockController simUnlockController;


    /**
     * 识别 USB 设备驱动，仅当存在已注册驱动时才进行后续 AT 端口筛选与串口连接。
     */
    public boolean openPort(UsbDevice device, UsbDeviceConnection connection) {
        if (device != null) {
            Log.d(TAG, "initATCmdConnect VID=0x" + Integer.toHexString(device.getVendorId())
                    + " PID=0x" + Integer.toHexString(device.getProductId()));
        }
        // Probing runs before the connection check, so an unknown device returns false whatever
        // the connection.
        usbDriver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (usbDriver == null) {
            Log.w(TAG, "设备驱动为空，不识别此设备（VID/PID 未登记或需更新库版本 / 使用 project 依赖 UnisocDialer）");
            return false;
        }
        if (connection == null) {
            Log.d(TAG, "AT connection is null.");
            return false;
        }
        List<UsbSerialPort> portList = usbDriver.getPorts();
        Log.d(TAG, "可用端口列表: " + portList.size() + " 个端口");

        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        int portCount = portList.size();
        // One fixed VID/PID pair always uses port 0.
        if (vendorId == 0x3466 && productId == 0x3301) {
            Log.d(TAG, "TDTECH设备，使用端口0");
            serialPort = portList.get(0);
        } else {
            boolean portChosen = false;
            // The device this UsbId check matches uses port 0 when it has ports; otherwise the
            // general rule below applies.
            if (UsbId.isFiboMc661(vendorId, productId)) {
                if (portCount >= 1) {
                    Log.d(TAG, "Zifeng MC661: AT 使用逻辑端口索引 0");
                    serialPort = portList.get(0);
                    portChosen = true;
                } else {
                    Log.w(TAG, "Zifeng MC661: 无可用串口，端口数 " + portCount);
                }
            }
            if (!portChosen) {
                // Otherwise the fourth port from the end: 6 ports give index 2, 4 give index 0,
                // fewer than 4 use index 0.
                if (portCount >= 4) {
                    int index = portCount - 4;
                    Log.d(TAG, "多端口设备(" + portCount + "个)，使用倒数第4个端口(索引" + index + ")");
                    serialPort = portList.get(index);
                } else {
                    Log.d(TAG, "使用第一个端口(索引0)");
                    serialPort = portList.get(0);
                }
            }
        }
        try {
            // An already open port returns true without a new SerialConnection or a log capture
            // start.
            if (serialPort.isOpen()) {
                return true;
            }
            serialPort.open(connection);
            // Line settings follow open: 115200 baud, 8 data bits, 1 stop bit, parity value 0.
            serialPort.setParameters(115200, 8, 1, 0);
            serialConnection = new SerialConnection(context, connection, serialPort);
            if (serialListener == null) {
                throw new IllegalArgumentException("listener is null");
            }
            // The connect outcome arrives in AtSerialListener.onConnected, which builds the
            // channel and schedules initModem.
            serialConnection.ioManager.connect(new SerialConnectListener(serialConnection, serialListener));
            Log.d(TAG, "AT命令端口已连接: " + serialPort);
            // Log capture starts only once the link connected without an IOException.
            UartLogCaptureController.getInstance(context).start(device);
            CpLogCaptureController.getInstance(context).start(device);
        } catch (IOException e) {
            Log.e(TAG, "AT 串口打开失败", e);
            try {
                serialPort.close();
            } catch (IOException ignored) {
                // The port may not have opened.
            }
            return false;
        }
        return true;
    }



    /**
     * Runs on the main looper one second after connect; points the SIM-unlock and STK singletons
     * at this controller, clears the unlock mode, and starts the SIM check whose answer reaches
     * onSimStatus.
     */
    public void initModem() {
        simUnlockController = SimUnlockController.getInstance();
        simUnlockController.appContext = context;
        simUnlockController.simCommandSender = AtModemController.this;
        simUnlockController.unlockActive = false;
        simUnlockController.unlockType = SimUnlockController.SIM_UNLOCK_MODE_NONE;
        stkController = StkController.getInstance();
        stkController.context = context;
        stkController.modem = AtModemController.this;

        //检查卡状态
        simUnlockController.checkCpinStatus(this::onSimStatus, 3);
    }
    /**
     * Second init step: the CEREG? answer is only logged, then CIREG? is queued and its answer
     * logged too.
     */
    public void onNetworkRegistration(String ceregResponse) {
        DebugLog.log("getNetwork registration status:", ceregResponse, TAG);
        // 发送 AT+CIREG? 命令
        sendAt(ciregResponse -> DebugLog.log("getIMS status:", ciregResponse, TAG), "CIREG?", true);
    }


    /**
     * First init step: only a usable SIM status leads on to CEREG?.
     */
    public void onSimStatus(String status) {
        DebugLog.log("checkSimPinStatus received:", status, TAG);
        // CPIN?timeout is what AtResponseCallback.onTimeout reports for the command CPIN?.
        if (status == null || status.trim().isEmpty()
                || "DEVICE INVALID".equals(status.trim())
                || "CPIN? TIMEOUT".equals(status.trim())
                || status.trim().contains("CPIN?timeout")
                || "SIM BUSY".equals(status.trim())) {
            Log.w(TAG, "checkSimStatus not successful, skip init AT commands. response=" + status);
            return;
        }
        String normalized = status.trim().toUpperCase();
        // An error without +CPIN: stops here, e.g. +CME ERROR: 10; matching runs on the
        // upper-cased text, so letter case does not matter.
        if (normalized.contains("+CME ERROR") && !normalized.contains("+CPIN:")) {
            Log.w(TAG, "checkSimStatus not successful, skip init AT commands. response=" + status);
            return;
        }
        // A locked SIM still passes: +CPIN: SIM PIN goes on to CEREG?.
        if (!(normalized.contains("+CPIN:") || normalized.contains("READY")
                || normalized.contains("SIM PIN") || normalized.contains("SIM PUK"))) {
            Log.w(TAG, "checkSimStatus not successful, skip init AT commands. response=" + status);
            return;
        }

        sendAt(this::onNetworkRegistration, "CEREG?", true);
    }
}
