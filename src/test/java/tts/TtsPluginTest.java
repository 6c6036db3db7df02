/*
 * Checks the speech synthesis plug-in against the service replacements. setUp starts them,
 * registers a listener that adds up the PCM bytes written to any audio track, and initializes the
 * plug-in. The tests check the order of status events and how much audio played, one error event
 * when the service refuses the connection, and INVALID_TEXT for an empty text.
 */
package tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static xfyun.XfyunServices.API_KEY;
import static xfyun.XfyunServices.API_SECRET;
import static xfyun.XfyunServices.APP_ID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import host.FlutterHost;
import xfyun.XfyunServices;

@RunWith(RobolectricTestRunner.class)
public class TtsPluginTest {
    private static final String METHODS = "com.cmcc.pandawander/iflytek_tts_methods";
    private static final String EVENTS = "com.cmcc.pandawander/iflytek_tts_events";

    private final AtomicInteger played = new AtomicInteger();
    /**
     * The listener is registered through a static method of ShadowAudioTrack, so tearDown removes
     * it; otherwise a later test's audio would also count here.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.addAndGet(data.length);
    private FlutterHost host;

    @Before
    public void setUp() throws Exception {
        XfyunServices.start();
        host = new FlutterHost();
        ShadowAudioTrack.addAudioDataListener(track);
        host.listen(EVENTS, null);
        assertEquals(true, host.call(METHODS, "initialize", Map.of("appId", APP_ID, "apiKey", API_KEY, "apiSecret", API_SECRET)).value);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    @Test
    public void speaksTheTextIntoTheAudioTrack() {
        assertEquals(true, host.call(METHODS, "setTtsConfig", Map.of("speed", 50, "volume", 60)).value);
        assertEquals(true, host.call(METHODS, "startTts", Map.of("text", "Hello from the dialer", "textId", "1")).value);

        PluginEvents.await(host, () -> PluginEvents.of(host, EVENTS, "status").contains("disconnected"));
        List<Object> status = PluginEvents.of(host, EVENTS, "status");
        assertTrue(status.toString(), status.contains("connected") && status.contains("playing"));
        // completed must be the status just before the first disconnected. If completed never
        // came, indexOf gives -1, which the next line rejects because connected is present.
        assertEquals(status.toString(), status.indexOf("disconnected") - 1, status.indexOf("completed"));
        assertTrue(status.indexOf("completed") > status.indexOf("connected"));
        // 24000 samples of 2 bytes a second: the sentence takes more than a second.
        assertTrue("PCM played: " + played, played.get() > 48_000);
        // stopTts still answers true after playback has already finished.
        assertEquals(true, host.call(METHODS, "stopTts", null).value);
    }

    @Test
    public void aConnectionTheServiceRefusesIsReportedAsAnError() {
        // Initializing again with another secret makes the service refuse the connection. startTts
        // still answers true, and the refusal arrives later as exactly one error event, counted
        // once disconnected has come.
        assertEquals(true, host.call(METHODS, "initialize", Map.of("appId", APP_ID, "apiKey", API_KEY, "apiSecret", "another-secret")).value);
        assertEquals(true, host.call(METHODS, "startTts", Map.of("text", "Hello from the dialer", "textId", "1")).value);

        PluginEvents.await(host, () -> PluginEvents.of(host, EVENTS, "status").contains("disconnected"));
        assertEquals(1, PluginEvents.of(host, EVENTS, "error").size());
    }

    @Test
    public void anEmptyTextIsRefused() {
        FlutterHost.Reply reply = host.call(METHODS, "startTts", Map.of("text", "", "textId", "1"));
        assertEquals("INVALID_TEXT", reply.errorCode);
    }
}
