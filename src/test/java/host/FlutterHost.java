package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import amap.card.MapFlutterPlugin;
import io.flutter.embedding.engine.InProcessMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Plays the Flutter app's part under Robolectric: registers the plug-ins, attaches the activity-aware
 * ones to its activity, sends method calls on the Dart end of the channels, keeps what the plug-ins send
 * back, and embeds platform views in the activity. HostExample drives it from a file; tests drive it directly.
 */
public final class FlutterHost {

    /** A call or event that a plug-in sent to Flutter. */
    public static final class Received {
        public final String channel, method;
        public final Object arguments;

        Received(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return "<< " + channel + " " + method + " " + json(arguments);
        }
    }

    /** The answer to one method call. */
    public static final class Reply implements MethodChannel.Result {
        public boolean done, notImplemented;
        public Object value, errorDetails;
        public String errorCode, errorMessage;

        @Override
        public void success(Object result) {
            done = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            done = true;
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
        }

        @Override
        public void notImplemented() {
            done = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!done) return "< no reply";
            if (notImplemented) return "< notImplemented";
            if (errorCode != null) return "< error " + errorCode + " " + errorMessage + " " + json(errorDetails);
            return "< success " + json(value);
        }
    }

    public final Activity activity;
    public final InProcessMessenger messenger = new InProcessMessenger();
    public final List<Received> received = new ArrayList<>();
    public PrintStream out;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final FrameLayout root;
    private final FlutterPlugin.FlutterPluginBinding binding;
    private int nextViewId;

    public FlutterHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        binding = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger.platform(),
                (viewType, factory) -> factories.putIfAbsent(viewType, factory) == null);
        // No Dart code answers here: a call from a plug-in is kept (and printed) and gets no implementation.
        messenger.setDartFallback((channel, message, reply) -> {
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            receive(new Received(channel, call.method, call.arguments));
            reply.reply(null);
        });
        configureFlutterEngine(activity);
    }

    /** The plug-ins, as a host's configureFlutterEngine registers them: one line each. */
    private void configureFlutterEngine(Context context) {
        register(new MapFlutterPlugin(context));
        register(new tts.TtsPlugin(context));
        register(new tts.SparkMulAsrPlugin(context));
        register(new tts.TranslatePlugin(context));
        register(new tts.IflytekAsrPlugin(context));
    }

    private void register(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(binding);
        if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
    }

    private void receive(Received r) {
        received.add(r);
        if (out != null) out.println(r);
    }

    /** The last call or event with this method name that a plug-in sent, or null. */
    public Received last(String method) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).method.equals(method)) return received.get(i);
        }
        return null;
    }

    /** Sends a method call from Dart and runs the main thread until the reply comes (at most 30 s). */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        new MethodChannel(messenger.dart(), channel).invokeMethod(method, arguments, reply);
        for (int waited = 0; !reply.done && waited < 30_000; waited += 10) {
            run(10);
        }
        if (out != null) out.println(reply);
        return reply;
    }

    /** Listens to an event channel: events and errors are kept as "event" / "error", its end as "endOfStream". */
    public Reply listen(String channel, Object arguments) {
        messenger.dart().setMessageHandler(channel, (message, reply) ->
                StandardMethodCodec.INSTANCE.decodeEnvelope(message, new MethodChannel.Result() {
                    @Override
                    public void success(Object event) {
                        receive(new Received(channel, "event", event));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        receive(new Received(channel, "error", Map.of("code", code, "message", String.valueOf(message))));
                    }

                    @Override
                    public void notImplemented() {
                        receive(new Received(channel, "endOfStream", null));
                    }
                }));
        return call(channel, "listen", arguments);
    }

    /** Creates a platform view through the registered factory and shows it in the activity; gives its id. */
    public int createView(String viewType, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) throw new IllegalArgumentException("No factory registered for " + viewType);
        ByteBuffer params = factory.getCreateArgsCodec().encodeMessage(creationParams);
        int id = nextViewId++;
        PlatformView view = factory.create(activity, id, factory.getCreateArgsCodec().decodeMessage(params));
        views.put(id, view);
        root.addView(view.getView(), new FrameLayout.LayoutParams(-1, -1));
        run(100);
        if (out != null) out.println("view " + id + ": " + viewType);
        return id;
    }

    public View view(int id) {
        return views.get(id).getView();
    }

    /** Lets this much time pass on the main thread, in step with the time that other threads see pass. */
    public void run(long millis) {
        for (long left = millis; left > 0; left -= 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
            try {
                Thread.sleep(Math.min(10, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A tap at (x, y) in the view's own pixels. */
    public void tap(int viewId, float x, float y) {
        View v = view(viewId);
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(100);
    }

    /** Saves a PNG of a platform view, or of the whole activity when viewId is null. */
    public File savePng(File file, Integer viewId) throws IOException {
        View v = viewId == null ? activity.getWindow().getDecorView() : view(viewId);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        if (out != null) out.println("png " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        return file;
    }

    public void grant(String... permissions) {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(permissions);
    }

    /** The device's position: a fresh fix from the GPS and network providers. */
    public void fix(double latitude, double longitude) {
        ShadowLocationManager lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(15f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            lm.simulateLocation(location);
        }
    }

    /** Installs an app with a launcher activity. */
    public void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** JSON text to the values Dart would send: maps, lists, numbers, strings, booleans and null. */
    public static Object parse(String json) throws JSONException {
        return dart(new JSONTokener(json).nextValue());
    }

    private static Object dart(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) v).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, dart(((JSONObject) v).get(key)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(dart(((JSONArray) v).get(i)));
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    static String json(Object value) {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
    }
}
