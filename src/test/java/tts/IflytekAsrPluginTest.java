/*
 * Drives the speech recognition plug-in through FlutterHost. With the microphone permission
 * granted and speech queued, it initializes the plug-in, starts listening in en_us, and waits for
 * a final result that contains the spoken word.
 */
package tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import host.FlutterHost;
import xfyun.Microphone;

@RunWith(RobolectricTestRunner.class)
public class IflytekAsrPluginTest {
    private static final String METHODS = "com.cmcc.pandawander/iflytek_asr_methods";
    private static final String EVENTS = "com.cmcc.pandawander/iflytek_asr_events";

    @Test
    public void recognisesWhatTheMicrophoneHears() throws Exception {
        FlutterHost host = new FlutterHost();
        host.grant(Manifest.permission.RECORD_AUDIO);
        Microphone.say("hello world");
        // Listening before the method calls means the events they cause are recorded in
        // host.received, which PluginEvents.of filters by type.
        host.listen(EVENTS, null);
        assertEquals(true, host.call(METHODS, "initialize", null).value);
        assertEquals(true, host.call(METHODS, "startListening", Map.of("language", "en_us")).value);

        // The recognizer ends the speech itself after a second of silence.
        PluginEvents.await(host, () -> PluginEvents.of(host, EVENTS, "status").contains(false)
                && !PluginEvents.of(host, EVENTS, "result").isEmpty());
        List<Object> results = PluginEvents.of(host, EVENTS, "result");
        // The await above only returns once a result exists, so there is a last one, and only that
        // one has to be final.
        Map<?, ?> last = (Map<?, ?>) results.get(results.size() - 1);
        assertEquals(true, last.get("isFinal"));
        assertTrue(String.valueOf(last.get("text")), String.valueOf(last.get("text")).contains("world"));
    }
}
