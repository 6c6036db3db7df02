/*
 * Checks the Spark multilingual recognition plug-in against the speech service replacements. setUp
 * starts them, listens on the events channel and initializes the plug-in with their credentials.
 * One test speaks into the microphone and checks partial then final results; the other checks the
 * refusal without the permission.
 */
package tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static xfyun.XfyunServices.API_KEY;
import static xfyun.XfyunServices.API_SECRET;
import static xfyun.XfyunServices.APP_ID;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import host.FlutterHost;
import xfyun.Microphone;
import xfyun.XfyunServices;

@RunWith(RobolectricTestRunner.class)
public class SparkMulAsrPluginTest {
    private static final String METHODS = "com.cmcc.pandawander/iflytek_spark_mul_asr_methods";
    private static final String EVENTS = "com.cmcc.pandawander/iflytek_spark_mul_asr_events";

    private FlutterHost host;

    @Before
    public void setUp() throws Exception {
        XfyunServices.start();
        host = new FlutterHost();
        host.listen(EVENTS, null);
        assertEquals(true, host.call(METHODS, "initialize", Map.of("appId", APP_ID, "apiKey", API_KEY, "apiSecret", API_SECRET)).value);
    }

    @Test
    public void recognisesWhatTheMicrophoneHears() throws Exception {
        host.grant(Manifest.permission.RECORD_AUDIO);
        // say returns how long the speech lasts, used here as milliseconds. Running the host that
        // long plus 500 lets the whole utterance reach the recognizer before stopListening ends it
        // explicitly.
        long speech = Microphone.say("hello world");
        assertEquals(true, host.call(METHODS, "startListening", Map.of("ln", "en")).value);
        host.run(speech + 500);
        assertEquals(true, host.call(METHODS, "stopListening", null).value);

        PluginEvents.await(host, () -> PluginEvents.of(host, EVENTS, "status").contains(false));
        List<Object> results = PluginEvents.of(host, EVENTS, "result");
        // Only the last result may be final. The loop checks every result before it, which is none
        // when just one result came.
        for (Object r : results.subList(0, results.size() - 1)) assertEquals(false, ((Map<?, ?>) r).get("isFinal"));
        Map<?, ?> last = (Map<?, ?>) results.get(results.size() - 1);
        assertEquals(true, last.get("isFinal"));
        assertTrue(String.valueOf(last.get("text")), String.valueOf(last.get("text")).contains("world"));
    }

    @Test
    public void withoutTheMicrophonePermissionListeningIsRefused() {
        assertEquals("PERMISSION_DENIED", host.call(METHODS, "startListening", Map.of("ln", "en")).errorCode);
    }
}
