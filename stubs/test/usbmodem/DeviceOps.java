// Stand-in for the modem's own update loader and the commands of the app's AT test console (the parts
// of the USB modem that FotaUpdateManager and AtTestActivity drive):
// - AT+UPDATE=<len> (a firmware package) and AT+GTAPPOTA=<size>,<type> (an app image, type 1-4): the
//   modem prompts "> " and takes the raw bytes that follow. When exactly the announced count has come,
//   it writes the image (flashMs) and answers FOTA_UPDATE_SUCCESS (UPDATE) or OK (GTAPPOTA); when the
//   bytes stop (QUIET_MS) short of the count, or run past it, the file is not whole: ERROR.
// - AT+CGMM: the model.
// - AT+CALLCONTROLDEPLOY="readkey" / ="writekey","<128 hex digits: X||Y>": the public key deployed to
//   the modem, read or replaced. The capability authentication (AT+CALLCONTROLAUTH) uses none: it
//   still grants no access.
package usbmodem;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DeviceOps {
    static final long QUIET_MS = 1000;
    /** The whole files the modem took, in order. */
    public final List<byte[]> images = new CopyOnWriteArrayList<>();
    /** How long writing an image takes before the modem answers. */
    public volatile long flashMs = 500;
    public volatile String deployedKey = "";
    private final UsbModem modem;
    private volatile ScheduledFuture<?> quiet;

    static DeviceOps in(UsbModem modem) {
        DeviceOps ops = new DeviceOps(modem);
        modem.handlers.put("+UPDATE", (m, n, a) -> ops.load(UsbModem.params(a), 1, "FOTA_UPDATE_SUCCESS"));
        modem.handlers.put("+GTAPPOTA", (m, n, a) -> ops.load(UsbModem.params(a), 2, "OK"));
        modem.handlers.put("+CGMM", (m, n, a) -> m.answer(m.model, "OK"));
        modem.handlers.put("+CALLCONTROLDEPLOY", (m, n, a) -> ops.deploy(UsbModem.params(a)));
        return ops;
    }

    private DeviceOps(UsbModem modem) {
        this.modem = modem;
    }

    /** Takes the count announced in p[0] (and an image type 1-4 in p[1] when two are given). */
    private void load(List<String> p, int args, String done) {
        int len;
        try {
            len = Integer.parseInt(p.get(0));
            if (p.size() != args || len <= 0 || (args == 2 && !p.get(1).matches("[1-4]"))) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            modem.cme(50);
            return;
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        modem.payloadSink = data -> {
            image.write(data, 0, data.length);
            quiet.cancel(false);
            if (image.size() == len) {
                modem.payloadSink = null;
                modem.clock.schedule(() -> {
                    images.add(image.toByteArray());
                    modem.answer(done);
                }, flashMs, TimeUnit.MILLISECONDS);
            } else {
                waitForBytes();
            }
        };
        waitForBytes();
        modem.answer("> ");
    }

    /** With no more bytes within QUIET_MS, the file is taken as it is: not whole. */
    private void waitForBytes() {
        quiet = modem.clock.schedule(() -> {
            modem.payloadSink = null;
            modem.answer("ERROR");
        }, QUIET_MS, TimeUnit.MILLISECONDS);
    }

    private void deploy(List<String> p) {
        if (p.get(0).equals("readkey") && p.size() == 1) {
            modem.answer(deployedKey.isEmpty() ? null : deployedKey, "OK");
        } else if (p.get(0).equals("writekey") && p.size() == 2 && p.get(1).matches("[0-9a-fA-F]{128}")) {
            deployedKey = p.get(1).toLowerCase();
            modem.answer("OK");
        } else {
            modem.cme(50);
        }
    }
}
