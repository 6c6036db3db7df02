/*
 * Checks the translation plug-in on its methods channel against the service replacements started
 * in setUp. A translation answers a JSON string with both languages, the source text and the
 * translated text, and the answer reaches the main thread. A missing text gives
 * INVALID_PARAMETERS, and a language pair the service does not offer gives API_ERROR.
 */
package tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static xfyun.XfyunServices.API_KEY;
import static xfyun.XfyunServices.API_SECRET;
import static xfyun.XfyunServices.APP_ID;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import host.FlutterHost;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import xfyun.XfyunServices;

@RunWith(RobolectricTestRunner.class)
public class TranslatePluginTest {
    private static final String METHODS = "com.cmcc.pandawander/iflytek_trans_methods";

    private FlutterHost host;

    @Before
    public void setUp() throws Exception {
        XfyunServices.start();
        host = new FlutterHost();
        assertEquals(true, host.call(METHODS, "initialize", Map.of("appId", APP_ID, "apiKey", API_KEY, "apiSecret", API_SECRET)).value);
    }

    @Test
    public void translatesEnglishToSpanish() throws Exception {
        FlutterHost.Reply reply = host.call(METHODS, "startTrans",
                Map.of("text", "The weather is nice today", "fromLang", "en", "toLang", "es"));
        // The reply's value is a JSON string rather than a map, so it is parsed before its fields
        // are read.
        JSONObject result = new JSONObject((String) reply.value);
        assertEquals("en", result.getString("from"));
        assertEquals("es", result.getString("to"));
        assertEquals("The weather is nice today", result.getString("src"));
        assertEquals("El tiempo es bueno hoy", result.getString("dst"));
    }

    @Test
    public void theAnswerComesOnTheMainThread() {
        // Flutter takes a method call's answer only on the main thread.
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        // Records, for each success or error answer, whether it ran on the main looper. The list
        // is copy-on-write because an answer may be added from another thread while the test
        // thread reads it. notImplemented records nothing, so such an answer would make the wait
        // below fail after 30 s.
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void error(String code, String message, Object details) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void notImplemented() {
            }
        };
        // The plug-in is called directly rather than through the host, so this Result sees each
        // answer exactly where the plug-in delivers it.
        TranslatePlugin plugin = new TranslatePlugin(RuntimeEnvironment.getApplication());
        plugin.onMethodCall(new MethodCall("initialize", Map.of("appId", APP_ID, "apiKey", API_KEY, "apiSecret", API_SECRET)), result);
        plugin.onMethodCall(new MethodCall("startTrans", Map.of("text", "Good morning", "fromLang", "en", "toLang", "es")), result);

        // PluginEvents.await runs the host's main thread in 20 ms steps, which lets answers posted
        // to the main looper run. Index 1 is the second answer recorded, the one expected from
        // startTrans.
        PluginEvents.await(host, () -> onMainThread.size() == 2);
        assertTrue(onMainThread.toString(), onMainThread.get(1));
    }

    @Test
    public void aMissingTextIsRefused() {
        assertEquals("INVALID_PARAMETERS", host.call(METHODS, "startTrans", Map.of("fromLang", "en", "toLang", "es")).errorCode);
    }

    @Test
    public void aPairTheServiceLacksGetsItsErrorAnswer() {
        FlutterHost.Reply reply = host.call(METHODS, "startTrans", Map.of("text", "Good morning", "fromLang", "en", "toLang", "fr"));
        assertEquals("API_ERROR", reply.errorCode);
    }
}
