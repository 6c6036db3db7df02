// Stand-in for the USB modem device (VID 0x2CB7, PID 0x0A0B, the layout FibocomMc661SerialDriver
// reads), which can't be had here: a UsbDevice in Robolectric's UsbManager whose bulk traffic
// ModemConnectionShadow routes to the ports below, and an AT engine that answers from its own state.
package usbmodem;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class UsbModem {
    /** Driver port numbers; port n sits on interface 2 + n, bulk OUT 0x01 + n and bulk IN 0x81 + n. */
    public static final int PORT_AT = 0, PORT_UART_LOG = 1, PORT_CP_LOG = 2, PORT_VOICE = 3, PORTS = 5;
    static final int PIN_TRIES = 3, PUK_TRIES = 10;
    static final Map<String, UsbModem> byName = new ConcurrentHashMap<>();

    /** Answers one AT command: name is "+CSQ", "^CSTR" or a basic letter ("D"), args the rest. */
    public interface Handler {
        void handle(UsbModem modem, String name, String args);
    }

    /** What the far end does with an outgoing call once it alerts. */
    public enum Remote { ANSWER, REJECT, NO_ANSWER }

    // The modem's state; a test sets these before or between commands.
    public volatile boolean simPresent = true, pinLock, ims;
    public volatile String pin = "1234", puk = "12345678";
    public volatile int pinRetries = PIN_TRIES, pukRetries = PUK_TRIES;
    public volatile int cereg = 1, rssi = 24, ber = 99;
    public volatile String imei = "869012345678901", imsi = "460001234567890", firmware = "MC661.V1.0.0",
            brand = "StandIn", model = "MC661", appVersion = "1.0.0", localNumber = "13800138000";
    public volatile Remote remote = Remote.ANSWER;
    public volatile long alertMs = 300, connectMs = 1000;
    /** While set, bytes written to the AT port go here instead of the command parser (after a ">"). */
    public volatile Consumer<byte[]> payloadSink;
    /** Command prefix to handler; other files of the package add theirs. */
    public final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Every AT command line received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The update loader and the test console's commands (DeviceOps). */
    public final DeviceOps ops = DeviceOps.in(this);
    public final UsbDevice device;

    final LinkedBlockingDeque<byte[]>[] toHost = queues(), fromHost = queues();
    final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "usb-modem");
        t.setDaemon(true);
        return t;
    });
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private volatile boolean online;
    private boolean pinOk, authStarted, imsWanted;
    private Call call;

    static final class Call {
        final String number;
        final int dir;
        int stat; // +CLCC stat: 0 active, 2 dialing, 3 alerting, 4 incoming

        Call(String number, int dir, int stat) {
            this.number = number;
            this.dir = dir;
            this.stat = stat;
        }
    }

    public UsbModem() {
        UsbInterface[] ifaces = new UsbInterface[2 + PORTS];
        for (int i = 0; i < ifaces.length; i++) {
            ifaces[i] = ReflectionHelpers.callConstructor(UsbInterface.class, from(int.class, i),
                    from(int.class, 0), from(String.class, null), from(int.class, 0xFF), from(int.class, 0xFF),
                    from(int.class, 0));
            Parcelable[] eps = i < 2 ? new Parcelable[0] : new Parcelable[]{endpoint(0x81 + i - 2), endpoint(i - 1)};
            ReflectionHelpers.callInstanceMethod(ifaces[i], "setEndpoints", from(Parcelable[].class, eps));
        }
        UsbConfiguration config = ReflectionHelpers.callConstructor(UsbConfiguration.class, from(int.class, 1),
                from(String.class, null), from(int.class, 0x80), from(int.class, 250));
        ReflectionHelpers.callInstanceMethod(config, "setInterfaces", from(Parcelable[].class, ifaces));
        Object builder = ReflectionHelpers.callConstructor(UsbDevice.Builder.class,
                from(String.class, "/dev/bus/usb/001/002"), from(int.class, 0x2CB7), from(int.class, 0x0A0B),
                from(int.class, 0xEF), from(int.class, 2), from(int.class, 1), from(String.class, "Stand-in"),
                from(String.class, "MC661"), from(String.class, "1.00"),
                from(UsbConfiguration[].class, new UsbConfiguration[]{config}), from(String.class, null),
                from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false));
        IUsbSerialReader serial = (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                new Class<?>[]{IUsbSerialReader.class}, (o, method, a) -> method.getName().equals("getSerial") ? imei : null);
        device = ReflectionHelpers.callInstanceMethod(builder, "build", from(IUsbSerialReader.class, serial));
        byName.put(device.getDeviceName(), this);

        handlers.put("+CPIN", (m, n, a) -> cpin(a));
        handlers.put("+CPINR", (m, n, a) -> {
            if (simError() != 0) cme(simError());
            else answer("+CPINR: \"SIM PIN\"," + pinRetries, "+CPINR: \"SIM PUK\"," + pukRetries, "OK");
        });
        handlers.put("+CLCK", (m, n, a) -> clck(params(a)));
        handlers.put("+CEREG", (m, n, a) -> answer(a.equals("?") ? "+CEREG: 0," + cereg : null, "OK"));
        handlers.put("+CIREG", (m, n, a) -> answer(a.equals("?") ? "+CIREG: 0," + (ims ? 1 : 0) : null, "OK"));
        handlers.put("+CSQ", (m, n, a) -> answer("+CSQ: " + rssi + "," + ber, "OK"));
        handlers.put("+CGSN", (m, n, a) -> answer(a.equals("=1") ? "+CGSN: \"" + imei + "\"" : imei, "OK"));
        handlers.put("+CIMI", (m, n, a) -> {
            int err = simReadyError();
            if (err != 0) cme(err);
            else answer(imsi, "OK");
        });
        handlers.put("+CGMR", (m, n, a) -> answer(firmware, "OK"));
        handlers.put("+GTDMCONF", (m, n, a) -> answer("2,\"" + brand + "\"", "3,\"" + model + "\"", "OK"));
        handlers.put("+APPIMGVER", (m, n, a) -> answer(appVersion, "OK"));
        handlers.put("+URDL", (m, n, a) ->
                answer("+URDL: \"" + (ims && !localNumber.isEmpty() ? localNumber : "UNKNOWN") + "\"", "OK"));
        handlers.put("D", (m, n, a) -> dial(a.endsWith(";") ? a.substring(0, a.length() - 1) : a));
        handlers.put("A", (m, n, a) -> {
            if (call == null || call.stat != 4) {
                cme(3);
                return;
            }
            call.stat = 0;
            answer("OK");
            chunk("CONNECT");
        });
        handlers.put("H", (m, n, a) -> {
            call = null;
            answer("OK");
        });
        handlers.put("+CLCC", (m, n, a) -> answer(call == null ? null : "+CLCC: 1," + call.dir + "," + call.stat
                + ",0,0,\"" + call.number + "\"," + (call.number.startsWith("+") ? 145 : 129), "OK"));
        handlers.put("+VTS", (m, n, a) -> {
            String tone = params(a).get(0).toUpperCase();
            if (call == null || call.stat != 0) cme(3);
            else if (tone.length() != 1 || "0123456789*#ABCD".indexOf(tone.charAt(0)) < 0) cme(50);
            else answer("OK");
        });
        handlers.put("+CALLCONTROLAUTH", (m, n, a) -> callControlAuth(params(a)));
    }

    /** Plugs the device in: adds it to UsbManager (with or without permission) and broadcasts the attach. */
    public void attach(boolean permitted) {
        byName.put(device.getDeviceName(), this);
        online = true;
        Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Unplugs it: the modem powers off, transfers fail, and the detach broadcast goes out. */
    public void detach() {
        online = false;
        clock.execute(() -> {
            call = null;
            ims = false;
            pinOk = false;
            authStarted = false;
            payloadSink = null;
            line.reset();
            for (int p = 0; p < PORTS; p++) {
                toHost[p].clear();
                fromHost[p].clear();
            }
        });
        Shadows.shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /** Sends the given lines on the AT port as one chunk, after anything already under way. */
    public void sendUnsolicited(String... lines) {
        clock.execute(() -> chunk(lines));
    }

    /** An incoming call: RING, then the call waits as incoming until ATA, ATH or hangUpRemote(). */
    public void ring(String number) {
        clock.execute(() -> {
            if (call == null) {
                call = new Call(number, 1, 4);
                chunk("RING");
            }
        });
    }

    /** The far end hangs up (or gives up ringing): NO CARRIER. */
    public void hangUpRemote() {
        clock.execute(() -> {
            if (call != null) {
                call = null;
                chunk("NO CARRIER");
            }
        });
    }

    /** IMS registers (voice capable): +CIREGU: 1,1; with the SIM not ready, once CPIN unlocks it. */
    public void imsReady() {
        clock.execute(() -> {
            imsWanted = true;
            if (simReadyError() != 0) return;
            ims = true;
            chunk("+CIREGU: 1,1");
        });
    }

    /** IMS deregisters: +CIREGU: 0. */
    public void imsLost() {
        clock.execute(() -> {
            ims = imsWanted = false;
            chunk("+CIREGU: 0");
        });
    }

    /** EPS registration changes (27.007 stat: 0 none, 1 home, 2 searching, 3 denied, 5 roaming): +CEREG: stat. */
    public void setRegistration(int stat) {
        clock.execute(() -> {
            cereg = stat;
            chunk("+CEREG: " + stat);
        });
    }

    /** Queues one chunk for the app to read on a port (log bytes, a 640-byte PCM frame on PORT_VOICE). */
    public void feed(int port, byte[] data) {
        if (online) toHost[port].add(data.clone());
    }

    /** The next chunk the app wrote to a port other than AT (voice frames), or null after the timeout. */
    public byte[] takeSent(int port, long timeoutMs) throws InterruptedException {
        return fromHost[port].poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** For handlers: info lines as one chunk (null ones dropped), then the final result as its own chunk. */
    public void answer(String... lines) {
        List<String> info = new ArrayList<>();
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i] != null) info.add(lines[i]);
        }
        if (!info.isEmpty()) chunk(info.toArray(new String[0]));
        chunk(lines[lines.length - 1]);
    }

    public void cme(int code) {
        answer("+CME ERROR: " + code);
    }

    /** Splits AT parameters on commas outside quotes and drops the quotes: ="SC",1,"1234" gives SC, 1, 1234. */
    public static List<String> params(String args) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : args.substring(args.startsWith("=") ? 1 : 0).toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString().trim());
        return out;
    }

    static UsbModem of(UsbDevice device) {
        return device == null ? null : byName.get(device.getDeviceName());
    }

    /** A bulk transfer on one of this device's endpoints, as ModemConnectionShadow hands it over. */
    int transfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        int port = (ep.getAddress() & 0x7F) - 1;
        if (!online || port < 0 || port >= PORTS) return -1;
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] data = Arrays.copyOfRange(buf, off, off + len);
            if (port == PORT_AT) fromAtPort(data);
            else fromHost[port].add(data);
            return len;
        }
        try {
            byte[] chunk = toHost[port].poll(timeout > 0 ? timeout : Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            if (chunk == null || !online) return -1;
            int n = Math.min(len, chunk.length);
            System.arraycopy(chunk, 0, buf, off, n);
            if (n < chunk.length) toHost[port].addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private synchronized void fromAtPort(byte[] data) {
        Consumer<byte[]> sink = payloadSink;
        if (sink != null) {
            sink.accept(data);
            return;
        }
        for (byte b : data) {
            if (b != '\r' && b != '\n') {
                line.write(b);
            } else if (line.size() > 0) {
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                line.reset();
                received.add(text);
                // Answered a few ms later: AtChannel registers a command only after its write returns.
                clock.schedule(() -> command(text), 10, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void command(String text) {
        if (!online) return;
        toHost[PORT_AT].add((text + "\r\n").getBytes(StandardCharsets.UTF_8)); // the echo, on its own
        if (!text.regionMatches(true, 0, "AT", 0, 2)) return;
        String body = text.substring(2);
        if (body.isEmpty()) {
            answer("OK");
            return;
        }
        int end = 1;
        if (body.charAt(0) == '+' || body.charAt(0) == '^') {
            while (end < body.length() && (Character.isLetterOrDigit(body.charAt(end)) || body.charAt(end) == '_')) end++;
        }
        String name = body.substring(0, end).toUpperCase();
        Handler h = handlers.get(name);
        try {
            if (h == null) answer("ERROR");
            else h.handle(this, name, body.substring(end));
        } catch (RuntimeException e) {
            answer("ERROR");
        }
    }

    private void chunk(String... lines) {
        if (!online) return;
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append("\r\n").append(l).append("\r\n");
        toHost[PORT_AT].add(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 27.007 codes: 10 SIM not inserted, 13 SIM failure (both PIN and PUK used up). */
    private int simError() {
        return !simPresent ? 10 : pukRetries <= 0 ? 13 : 0;
    }

    private String cpinState() {
        return pinRetries <= 0 ? "SIM PUK" : pinLock && !pinOk ? "SIM PIN" : "READY";
    }

    /** simError, else 11 SIM PIN required or 12 SIM PUK required, else 0. */
    private int simReadyError() {
        String st = cpinState();
        return simError() != 0 ? simError() : st.equals("SIM PIN") ? 11 : st.equals("SIM PUK") ? 12 : 0;
    }

    private void cpin(String args) {
        String st = cpinState();
        List<String> p = params(args);
        if (simError() != 0) {
            cme(simError());
        } else if (args.equals("?")) {
            answer("+CPIN: " + st, "OK");
        } else if (st.equals("SIM PIN") && p.size() == 1) {
            if (checkPin(p.get(0))) answer("OK");
            else cme(16);
        } else if (st.equals("SIM PUK") && p.size() == 2) {
            if (p.get(0).equals(puk)) {
                pin = p.get(1);
                pinRetries = PIN_TRIES;
                pukRetries = PUK_TRIES;
                pinOk = true;
                answer("OK");
            } else {
                pukRetries--;
                cme(16);
            }
        } else {
            cme(3);
        }
        if (imsWanted && !ims && simReadyError() == 0) imsReady();
    }

    private boolean checkPin(String given) {
        if (!given.equals(pin)) {
            pinRetries--;
            return false;
        }
        pinRetries = PIN_TRIES;
        pinOk = true;
        return true;
    }

    private void clck(List<String> p) {
        if (!p.get(0).equalsIgnoreCase("SC") || p.size() < 2) {
            cme(50);
        } else if (simReadyError() != 0) {
            cme(simReadyError());
        } else if (p.get(1).equals("2")) {
            answer("+CLCK: " + (pinLock ? 1 : 0), "OK");
        } else if (p.size() < 3 || !(p.get(1).equals("0") || p.get(1).equals("1"))) {
            cme(50);
        } else if (checkPin(p.get(2))) {
            pinLock = p.get(1).equals("1");
            answer("OK");
        } else {
            cme(16);
        }
    }

    private void dial(String number) {
        int err = simReadyError();
        if (err != 0) {
            cme(err);
        } else if (!ims || (cereg != 1 && cereg != 5)) {
            cme(30); // no network service
        } else if (call != null) {
            cme(3);
        } else if (!number.matches("[0-9+*#]+")) {
            cme(50);
        } else {
            Call c = new Call(number, 0, 2);
            call = c;
            answer("OK");
            clock.schedule(() -> {
                if (call != c) return;
                c.stat = 3;
                chunk("+CIEV: \"SOUNDER\",1");
                if (remote != Remote.NO_ANSWER) clock.schedule(() -> {
                    if (call != c) return;
                    if (remote == Remote.ANSWER) {
                        c.stat = 0;
                        chunk("CONNECT");
                    } else {
                        call = null;
                        chunk("NO CARRIER");
                    }
                }, connectMs, TimeUnit.MILLISECONDS);
            }, alertMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The capability-authentication step. "start" gives the device's JSON for the licence server;
     * "end" carries the server's time and sign, which only the licence key could verify. This
     * modem holds no key, so it grants no access.
     */
    private void callControlAuth(List<String> p) {
        if (p.size() < 2) {
            cme(50);
        } else if (p.get(0).equals("start")) {
            authStarted = true;
            answer("{\"imei\":\"" + imei + "\"}", "OK");
        } else if (p.get(0).equals("end") && authStarted) {
            authStarted = false;
            answer("{\"access\":\"fail\"}", "OK");
        } else {
            cme(3);
        }
    }

    private static UsbEndpoint endpoint(int address) {
        return ReflectionHelpers.callConstructor(UsbEndpoint.class, from(int.class, address),
                from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK), from(int.class, 512), from(int.class, 0));
    }

    @SuppressWarnings("unchecked")
    private static LinkedBlockingDeque<byte[]>[] queues() {
        LinkedBlockingDeque<byte[]>[] q = new LinkedBlockingDeque[PORTS];
        for (int i = 0; i < PORTS; i++) q[i] = new LinkedBlockingDeque<>();
        return q;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
