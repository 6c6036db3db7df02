package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import amap.card.MapFlutterPlugin;
import app.store.room.CallRecent;
import com.cmcc.travelerdialer.room.AppDatabase;
import io.flutter.embedding.engine.InProcessMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import usbmodem.UsbModem;
import usbmodem.UsbPermissionShadow;

/**
 * Plays the Flutter app's part under Robolectric: registers the plug-ins, attaches the activity-aware
 * ones to its activity, sends method calls on the Dart end of the channels, keeps what the plug-ins send
 * back, and embeds platform views in the activity. HostExample drives it from a file; tests drive it directly.
 * It also plays the system's part: it creates the services that the app starts (and hands their binders to
 * bindService), launches the app's activities that it starts, and answers the app's USB permission requests
 * as the user would (allowUsb); the device has an id, a default ring tone and a proximity sensor. The modem
 * stand-in is at hand to plug in (modem.attach).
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
    /** The USB modem stand-in, not yet plugged in. */
    public final UsbModem modem = new UsbModem();
    /** The user's answer to the app's USB permission requests. */
    public boolean allowUsb = true;
    /** The services and activities that the app started, as the system created them. */
    public final Map<Class<?>, Service> services = new LinkedHashMap<>();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Every activity intent that the app or a plug-in started, the other apps' ones too, in order. */
    public final List<Intent> startedActivities = new ArrayList<>();
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final FrameLayout root;
    private final FlutterPlugin.FlutterPluginBinding binding;
    private int nextViewId, startId;

    public FlutterHost() {
        this(new Properties());
    }

    /**
     * A host with its own configuration (its secrets.properties): the TELEPHONY_APP_ID and
     * TELEPHONY_ACCESS_KEY there go into the app's meta-data, as a host's build puts them, before the
     * plug-ins are registered. The SDK's outside services are pointed at this machine.
     */
    public FlutterHost(Properties secrets) {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = info.applicationInfo.metaData != null ? info.applicationInfo.metaData : new Bundle();
        for (String key : new String[] {"TELEPHONY_APP_ID", "TELEPHONY_ACCESS_KEY"}) {
            if (secrets.getProperty(key) != null) metaData.putString(key, secrets.getProperty(key));
        }
        info.applicationInfo.metaData = metaData;
        try {
            platform.UsageReport.start();
            platform.LicenceServer.start();
            platform.BusinessPlatform.start();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        device(app);
        contacts.ContactsProvider.register();
        // As a FlutterActivity does, the host's activity attaches the plug-ins in its onCreate, then starts.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        activity = host.get();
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
        host.start().postCreate(null).resume().visible();
    }

    /** The plug-ins, as a host's configureFlutterEngine registers them: one line each. */
    private void configureFlutterEngine(Context context) {
        register(new MapFlutterPlugin(context));
        register(new tts.TtsPlugin(context));
        register(new tts.SparkMulAsrPlugin(context));
        register(new tts.TranslatePlugin(context));
        register(new tts.IflytekAsrPlugin(context));
        register(new w2.NativeCallPlugin());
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
            system();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
            try {
                Thread.sleep(Math.min(10, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The system's part: the services and activities that the app started, and the USB permission dialog. */
    private void system() {
        Application app = (Application) activity.getApplicationContext();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = appClass(intent);
            if (type == null || !Service.class.isAssignableFrom(type)) continue;
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                services.put(type, service);
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            startedActivities.add(intent);
            Class<?> type = appClass(intent);
            if (type == null || !Activity.class.isAssignableFrom(type)) continue;
            ActivityController<? extends Activity> running = controller(type);
            // A running one takes the intent: its launch mode says so, or the intent brings it to the front.
            if (running != null && (launchMode(type) != ActivityInfo.LAUNCH_MULTIPLE
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)) {
                running.newIntent(intent);
            } else {
                // One that finishes in its onCreate goes straight to onDestroy, as on a device.
                ActivityController<? extends Activity> c = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).create();
                activities.add(c.get().isFinishing() ? c.destroy() : c.start().postCreate(null).resume().visible());
            }
        }
        UsbPermissionShadow.answer(app, allowUsb);
    }

    /** The class of the app's component that the intent names, or null for another app's. */
    private Class<?> appClass(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private int launchMode(Class<?> type) {
        try {
            return activity.getPackageManager().getActivityInfo(new ComponentName(activity, type), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private ActivityController<? extends Activity> controller(Class<?> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (type.isInstance(a) && !a.isFinishing() && !a.isDestroyed()) return activities.get(i);
        }
        return null;
    }

    /** The live (not finishing) activity of this class that the app started last, or null. */
    public <T> T activity(Class<T> type) {
        ActivityController<? extends Activity> c = controller(type);
        return c == null ? null : type.cast(c.get());
    }

    /** The activity on top: the live one that the app started last, else the host's. */
    public Activity top() {
        Activity a = activity(Activity.class);
        return a != null ? a : activity;
    }

    /** The user presses the view with this id name, on the window in front (see front()). */
    public void press(String idName) {
        press(idName, null, false);
    }

    /** The user presses, or long-presses, the view (or its child ROW: a list's row); a disabled one takes no press. */
    public void press(String idName, Integer row, boolean longPress) {
        View v = row == null ? shown(idName) : ((ViewGroup) shown(idName)).getChildAt(row);
        if (!v.isEnabled()) {
            if (out != null) out.println("(" + idName + " is disabled)");
        } else if (longPress) {
            v.performLongClick();
        } else {
            v.performClick();
        }
        run(100);
    }

    /** The user types text into the field with this id name, on the window in front. */
    public void type(String idName, String text) {
        ((EditText) shown(idName)).setText(text);
        run(100);
    }

    /** The user presses Back: the window in front takes the key. */
    public void back() {
        View front = front();
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(100);
    }

    /** The user answers the permission dialog that the screen on top shows. */
    public void answerPermissions(boolean allow) {
        Activity a = top();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null || !answered.add(request)) throw new IllegalStateException("No permission dialog on screen");
        if (allow) grant(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        run(200);
    }

    /** A row of the dialer's call log (direction 0 outgoing, 1 answered, -1 missed), as a call's end writes it. */
    public void callLog(int direction, String number) throws InterruptedException {
        Thread write = new Thread(() -> AppDatabase.getInstance(activity).callRecentsDao()
                .insertReturningId(new CallRecent(direction, number, System.currentTimeMillis())));
        write.start();
        write.join();
        run(100);
    }

    public View shown(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // A popup that still shows (the in-call keypad) covers only its part of the screen.
        PopupWindow popup = shadowOf((Application) activity.getApplicationContext()).getLatestPopupWindow();
        View v = popup != null && popup.isShowing() ? popup.getContentView().findViewById(id) : null;
        if (v == null) v = front().findViewById(id);
        if (v == null) throw new IllegalArgumentException("No view " + idName + " on the screen");
        return v;
    }

    /** The window in front: the dialog shown last that still shows, else the top screen's. */
    private View front() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /** The device's own part that calls need: its id, a default ring tone and a proximity sensor. */
    private static void device(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
        Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
    }

    /** The user leaves the top screen for the home screen: it is paused and stopped. */
    public void home() {
        ActivityController<? extends Activity> c = controller(top().getClass());
        if (c != null) c.pause().stop();
        run(100);
    }

    /** The proximity sensor reports the phone at the ear (near) or away from it. */
    public void proximity(boolean near) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {near ? 0f : 5f}).build());
        run(100);
    }

    /** A Bluetooth headset with this name connects (the app may see it: BLUETOOTH_CONNECT). */
    public void headset(String name) {
        grant(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13");
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        run(100);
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
        View v = viewId == null ? top().getWindow().getDecorView() : view(viewId);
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

    /** Grants permissions; SYSTEM_ALERT_WINDOW is the user's switch in the overlay settings. */
    public void grant(String... permissions) {
        for (String p : permissions) {
            if (p.equals(android.Manifest.permission.SYSTEM_ALERT_WINDOW)) ShadowSettings.setCanDrawOverlays(true);
        }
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
