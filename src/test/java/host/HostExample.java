package host;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import usbmodem.SimToolkit;
import smdp.SmdpPlus;
import usbmodem.Euicc;
import usbmodem.UsbModem;

/**
 * The start: a Flutter app's part, played under Robolectric (see FlutterHost), driven by the steps in the
 * file that -Dhost.calls names, one a line ('#' starts a comment):
 *   grant PERMISSION...            grant permissions to the app
 *   fix LATITUDE LONGITUDE         give the device a position fix (GPS and network)
 *   install PACKAGE                install an app with a launcher activity
 *   call CHANNEL METHOD [JSON]     send a method call and print its reply
 *   listen CHANNEL [JSON]          listen to an event channel
 *   view VIEWTYPE [JSON]           create a platform view with these creation params; prints its id
 *   tap VIEWID X Y                 tap the view at (X, Y) pixels
 *   wait MILLIS                    let time pass on the main thread
 *   png FILE [VIEWID]              save a PNG of the view, or of the activity on top
 *   say TEXT                       the microphone hears TEXT, spoken by espeak-ng (xfyun.Microphone)
 *   modem attach|detach            plug the USB modem stand-in in (the user allows the app's USB request) or out
 *   modem ims                      the modem registers on IMS (+CIREGU: 1,1)
 *   modem sms FROM TEXT            a text message from FROM reaches the modem, which hands it to the app (+CMT)
 *   modem set FIELD VALUE          set a field of the modem's state (usbmodem.UsbModem), e.g. pinLock true
 *   modem ring NUMBER              a call comes in from NUMBER (RING)
 *   modem hangup                   the far end hangs up (NO CARRIER)
 *   press ID [ROW]                 press the view with this id name on the window in front (the dialog shown
 *                                  last that still shows, else the top screen), or in a popup that shows;
 *                                  with ROW, that row of the list
 *   longpress ID [ROW]             long-press it
 *   permissions allow|deny         answer the permission dialog on screen
 *   contact NAME... NUMBER         put a contact in the device's contacts (contacts.ContactsProvider)
 *   calllog DIRECTION NUMBER       a row of the dialer's call log (0 outgoing, 1 answered, -1 missed)
 *   subscribe NUMBER BUSINESS [false]  the business platform's subscription (platform.BusinessPlatform)
 *   type ID TEXT                   type TEXT into the field with this id name on the window in front
 *   back                           press Back
 *   stk COMMAND [ARGS]             the SIM's toolkit (usbmodem.SimToolkit) starts a session with a proactive
 *                                  command: display-text TEXT, get-input QUALIFIER MIN MAX SECONDS PROMPT,
 *                                  get-inkey PROMPT, send-sm ALPHA|NUMBER|TEXT, play-tone TONE TENTHS,
 *                                  menu ALPHA|ITEM|...; stk end: it ends the session; stk responses: print
 *                                  the terminal responses it read since the last time, and the STK screen
 *   modem euicc                    put the eUICC stand-in (usbmodem.Euicc, two profiles) into the modem
 *   smdp MATCHINGID ICCID NAME     the SM-DP+ replacement (smdp.SmdpPlus, started at first use) offers a profile
 *   scan TEXT                      the camera reads a QR code of TEXT for the scanner the app opened ({smdp}:
 *                                  the SM-DP+ replacement's address)
 *   text ID                        print the text of the view with this id name on the window in front
 *   toast                          print the last toast's text
 *   home                           leave the top screen for the home screen
 *   near | far                     the proximity sensor reports the phone at the ear or away from it
 *   headset NAME                   a Bluetooth headset called NAME connects
 *   file PATH BYTES                make a file of BYTES pseudo-random bytes (a firmware image to update with)
 * Every call a plug-in makes to Flutter, and every event, is printed as "<< CHANNEL METHOD ARGUMENTS".
 * The speech plug-ins reach the replacements of their services (xfyun.XfyunServices), started first.
 * The host's configuration is the properties file that -Dhost.secrets names (TELEPHONY_APP_ID and
 * TELEPHONY_ACCESS_KEY for the call plug-in's SDK), as a host app's android/secrets.properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostExample {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("host.calls");
        if (calls == null) throw new IllegalArgumentException("Name the steps file with -Dhost.calls=FILE");
        xfyun.XfyunServices.start();
        Properties secrets = new Properties();
        if (System.getProperty("host.secrets") != null) {
            try (Reader in = new FileReader(System.getProperty("host.secrets"))) {
                secrets.load(in);
            }
        }
        FlutterHost host = new FlutterHost(secrets);
        host.out = System.out;
        SimToolkit sim = new SimToolkit(host.modem);
        SmdpPlus smdp = null;
        for (String line : Files.readAllLines(new File(calls).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] cmd = line.split("\\s+", 2);
            String rest = cmd.length > 1 ? cmd[1] : "";
            String[] w = rest.split("\\s+", 3), two = rest.split("\\s+", 2);
            switch (cmd[0]) {
                case "grant": host.grant(rest.split("\\s+")); break;
                case "fix": host.fix(Double.parseDouble(w[0]), Double.parseDouble(w[1])); break;
                case "install": host.install(w[0]); break;
                case "call": host.call(w[0], w[1], w.length > 2 ? FlutterHost.parse(w[2]) : null); break;
                case "listen": host.listen(two[0], two.length > 1 ? FlutterHost.parse(two[1]) : null); break;
                case "view": host.createView(two[0], two.length > 1 ? FlutterHost.parse(two[1]) : null); break;
                case "tap": host.tap(Integer.parseInt(w[0]), Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
                case "wait": host.run(Long.parseLong(w[0])); break;
                case "png": host.savePng(new File(w[0]), w.length > 1 ? Integer.valueOf(w[1]) : null); break;
                case "say": xfyun.Microphone.say(rest); break;
                case "modem": modem(host.modem, w); break;
                case "press": case "longpress":
                    host.press(w[0], w.length > 1 ? Integer.valueOf(w[1]) : null, cmd[0].equals("longpress")); break;
                case "permissions": host.answerPermissions(w[0].equals("allow")); break;
                case "contact": contacts.ContactsProvider.add(rest.substring(0, rest.lastIndexOf(' ')),
                        rest.substring(rest.lastIndexOf(' ') + 1)); break;
                case "calllog": host.callLog(Integer.parseInt(w[0]), w[1]); break;
                case "subscribe": platform.BusinessPlatform.subscribe(w[0], w[1], w.length < 3 || Boolean.parseBoolean(w[2])); break;
                case "type": host.type(two[0], two[1]); break;
                case "back": host.back(); break;
                case "home": host.home(); break;
                case "near": case "far": host.proximity(cmd[0].equals("near")); break;
                case "headset": host.headset(rest); break;
                case "stk": stk(host, sim, two[0], two.length > 1 ? two[1] : ""); break;
                case "smdp":
                    if (smdp == null) smdp = SmdpPlus.start();
                    smdp.offer(w[0], w[1], w[2]);
                    break;
                case "scan": Camera.scan(host, rest.replace("{smdp}", smdp == null ? "" : smdp.address())); break;
                case "text": System.out.println(w[0] + ": " + ((TextView) host.shown(w[0])).getText()); break;
                case "toast": System.out.println("toast: " + ShadowToast.getTextOfLatestToast()); break;
                case "file":
                    byte[] bytes = new byte[Integer.parseInt(w[1])];
                    new java.util.Random(bytes.length).nextBytes(bytes);
                    new File(w[0]).getAbsoluteFile().getParentFile().mkdirs();
                    Files.write(new File(w[0]).toPath(), bytes);
                    break;
                default: throw new IllegalArgumentException("Unknown step: " + line);
            }
        }
    }

    /** The view with this id name in the last shown dialog that has it, else in the activity on top. */
    private static void modem(UsbModem modem, String[] w) throws ReflectiveOperationException {
        switch (w[0]) {
            case "attach": modem.attach(false); break;
            case "detach": modem.detach(); break;
            case "ims": modem.imsReady(); break;
            case "ring": modem.ring(w[1]); break;
            case "hangup": modem.hangUpRemote(); break;
            case "euicc": Euicc.in(modem); break;
            case "sms": usbmodem.ModemSms.of(modem).deliver(w[1], null, w[2]); break;
            case "set":
                Field f = UsbModem.class.getField(w[1]);
                Class<?> t = f.getType();
                f.set(modem, t == boolean.class ? Boolean.valueOf(w[2]) : t == int.class ? Integer.valueOf(w[2])
                        : t == long.class ? Long.valueOf(w[2]) : t.isEnum() ? enumValue(t, w[2]) : w[2]);
                break;
            default: throw new IllegalArgumentException("Unknown modem step: " + w[0]);
        }
    }

    private static int stkPrinted;

    private static void stk(FlutterHost host, SimToolkit sim, String command, String args) {
        String[] w = args.split("\\s+", 5), f = args.split("\\|");
        switch (command) {
            case "display-text": sim.run(SimToolkit.displayText(args)); break;
            case "get-input": sim.run(SimToolkit.getInput(w[4], Integer.decode(w[0]), Integer.parseInt(w[1]),
                    Integer.parseInt(w[2]), Integer.parseInt(w[3]))); break;
            case "get-inkey": sim.run(SimToolkit.getInkey(args)); break;
            case "send-sm": sim.run(SimToolkit.sendShortMessage(f[0], f[1], f[2])); break;
            case "play-tone": sim.run(SimToolkit.playTone(Integer.decode(w[0]), Integer.parseInt(w[1]))); break;
            case "menu": sim.run(SimToolkit.setUpMenu(f[0], java.util.Arrays.copyOfRange(f, 1, f.length))); break;
            case "end": sim.endSession(); break;
            case "responses":
                for (SimToolkit.Response r : sim.responses.subList(stkPrinted, sim.responses.size())) {
                    System.out.printf("< terminal response to 0x%02X: result 0x%02X%s%n", r.command, r.result,
                            r.text == null ? "" : ", text \"" + r.text().replaceAll("\\p{Cntrl}", "?") + "\" ("
                            + SimToolkit.hex(r.text) + ")");
                }
                stkPrinted = sim.responses.size();
                com.cmcc.travelerdialer.simcard.StkInputActivity screen =
                        host.activity(com.cmcc.travelerdialer.simcard.StkInputActivity.class);
                System.out.println(screen == null ? "< STK screen: closed" : "< STK screen: \""
                        + screen.stkDialog.titleView.getText() + "\"");
                break;
            default: throw new IllegalArgumentException("Unknown stk step: " + command);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }
}
