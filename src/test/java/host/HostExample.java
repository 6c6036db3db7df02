package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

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
 *   modem set FIELD VALUE          set a field of the modem's state (usbmodem.UsbModem), e.g. pinLock true
 *   modem ring NUMBER              a call comes in from NUMBER (RING)
 *   modem hangup                   the far end hangs up (NO CARRIER)
 *   press ID                       press the view with this id name (popup or dialog shown last, else the top screen)
 *   home                           leave the top screen for the home screen
 *   near | far                     the proximity sensor reports the phone at the ear or away from it
 *   headset NAME                   a Bluetooth headset called NAME connects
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
                case "press": host.press(w[0]); break;
                case "home": host.home(); break;
                case "near": case "far": host.proximity(cmd[0].equals("near")); break;
                case "headset": host.headset(rest); break;
                default: throw new IllegalArgumentException("Unknown step: " + line);
            }
        }
    }

    private static void modem(UsbModem modem, String[] w) throws ReflectiveOperationException {
        switch (w[0]) {
            case "attach": modem.attach(false); break;
            case "detach": modem.detach(); break;
            case "ims": modem.imsReady(); break;
            case "ring": modem.ring(w[1]); break;
            case "hangup": modem.hangUpRemote(); break;
            case "set":
                Field f = UsbModem.class.getField(w[1]);
                Class<?> t = f.getType();
                f.set(modem, t == boolean.class ? Boolean.valueOf(w[2]) : t == int.class ? Integer.valueOf(w[2])
                        : t == long.class ? Long.valueOf(w[2]) : t.isEnum() ? enumValue(t, w[2]) : w[2]);
                break;
            default: throw new IllegalArgumentException("Unknown modem step: " + w[0]);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }
}
