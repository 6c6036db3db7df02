// Stand-in for the AMap SDK's AMap, the map of a MapView. AMap's renderer needs native libraries built for
// Android devices, so this one keeps what the code sets (camera, markers, lines, my-location layer) and
// draws it plainly into its MapView: a land-coloured Web Mercator plane with a tile grid, the lines, the
// marker icons (a red dot when a marker has none), open info windows and the device's position. Camera
// moves happen at once, animated or not. The my-location layer takes its fixes from an AMapLocationClient.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * AMap keeps its markers and polylines in lists and drops removed ones lazily, in drawOrder,
 * getMapScreenMarkers and draw. Drawing and tap hit-testing both map positions through toScreen,
 * which works from the current camera and view size. Markers are drawn in z-index order and tapped
 * from the top down. The my-location layer starts or stops its location client through
 * updateLocating whenever the switch changes.
 */
public final class AMap {
    private static final float MAX_ZOOM = 20f;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable redraw;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 3f);
    private float minZoom = 3f;
    private String mapLanguage = "zh_cn";
    private boolean trafficEnabled, myLocationEnabled;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private AMapLocationClient locationClient;
    private Location myLocation;
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    AMap(MapView view) {
        this.view = view;
        this.redraw = view::invalidate;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** "zh_cn" or "en": the language of the map's own labels, which the stand-in does not draw. */
    public void setMapLanguage(String language) {
        mapLanguage = language;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMinZoomLevel(float zoom) {
        minZoom = zoom;
    }

    /** The traffic layer, which needs AMap's live traffic: the stand-in keeps the switch only. */
    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight(), minZoom, MAX_ZOOM);
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, redraw);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        // The stub returns every marker that has not been removed, off-screen ones too, unlike
        // AMap, which gives only the markers inside the visible area.
        markers.removeIf(Marker::isRemoved);
        return new ArrayList<>(markers);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocating();
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** The map as drawn now, to the listener on the main thread; null while the map has no size. */
    public void getMapScreenShot(OnMapScreenShotListener listener) {
        Bitmap shot = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(shot));
        }
        Bitmap bitmap = shot;
        new Handler(Looper.getMainLooper()).post(() -> listener.onMapScreenShot(bitmap, bitmap == null ? 0 : 1));
    }

    void loaded() {
        if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
    }

    /** Locates while the layer is on and the view resumed. */
    void updateLocating() {
        boolean wanted = myLocationEnabled && view.isResumed();
        if (wanted && locationClient == null) {
            locationClient = new AMapLocationClient(view.getContext());
            locationClient.setLocationOption(new AMapLocationClientOption().setInterval(myLocationStyle.getInterval()));
            locationClient.setLocationListener(location -> {
                if (location.getErrorCode() == 0) {
                    myLocation = location;
                    view.invalidate();
                }
                if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
            });
            locationClient.startLocation();
        } else if (!wanted && locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    PointF toScreen(LatLng p) {
        double scale = 256 * Math.pow(2, camera.zoom);
        return new PointF(
                (float) ((CameraUpdate.x(p.longitude) - CameraUpdate.x(camera.target.longitude)) * scale + view.getWidth() / 2.0),
                (float) ((CameraUpdate.y(p.latitude) - CameraUpdate.y(camera.target.latitude)) * scale + view.getHeight() / 2.0));
    }

    /** Where a marker's icon lies on the view. */
    private RectF iconRect(Marker m, Bitmap icon) {
        PointF p = toScreen(m.getPosition());
        float w = icon == null ? 24 : icon.getWidth(), h = icon == null ? 24 : icon.getHeight();
        float left = p.x - m.getAnchorU() * w, top = p.y - m.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    private Bitmap icon(BitmapDescriptor descriptor) {
        return descriptor == null ? null : descriptor.getBitmap(view.getResources());
    }

    private List<Marker> drawOrder() {
        markers.removeIf(Marker::isRemoved);
        List<Marker> order = new ArrayList<>(markers);
        order.sort(Comparator.comparing(Marker::getZIndex));
        return order;
    }

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0xDD, 0xD8, 0xCE));
        PointF origin = toScreen(new LatLng(85, -180));
        float tile = 256f;
        for (float x = origin.x % tile; x < view.getWidth(); x += tile) canvas.drawLine(x, 0, x, view.getHeight(), paint);
        for (float y = origin.y % tile; y < view.getHeight(); y += tile) canvas.drawLine(0, y, view.getWidth(), y, paint);

        polylines.removeIf(Polyline::isRemoved);
        for (Polyline line : polylines) {
            if (line.getPoints().size() < 2) continue;
            Path path = new Path();
            for (int i = 0; i < line.getPoints().size(); i++) {
                PointF p = toScreen(line.getPoints().get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(line.getWidth());
            paint.setColor(line.getColor());
            canvas.drawPath(path, paint);
            Bitmap texture = icon(line.getCustomTexture());
            if (texture != null) {
                paint.setShader(new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.drawPath(path, paint);
            }
        }

        if (myLocationEnabled && myLocation != null) {
            PointF p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            double metresPerPixel = 156_543.03 * Math.cos(Math.toRadians(myLocation.getLatitude())) / Math.pow(2, camera.zoom);
            float radius = (float) (myLocation.getAccuracy() / metresPerPixel);
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(myLocationStyle.getRadiusFillColor());
            canvas.drawCircle(p.x, p.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(myLocationStyle.getStrokeWidth());
            paint.setColor(myLocationStyle.getStrokeColor());
            canvas.drawCircle(p.x, p.y, radius, paint);
            Bitmap icon = icon(myLocationStyle.getMyLocationIcon());
            if (icon != null) canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, null);
        }

        List<Marker> order = drawOrder();
        for (Marker m : order) {
            if (!m.isVisible() || m.getPosition() == null) continue;
            Bitmap icon = icon(m.getIcon());
            RectF r = iconRect(m, icon);
            paint.reset();
            paint.setAntiAlias(true);
            paint.setAlpha((int) (m.getAlpha() * 255));
            if (icon != null) {
                canvas.drawBitmap(icon, r.left, r.top, paint);
            } else {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(r.centerX(), r.centerY(), 12, paint);
                paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
                canvas.drawCircle(r.centerX(), r.centerY(), 9, paint);
            }
        }
        for (Marker m : order) {
            if (m.isVisible() && m.isInfoWindowShown() && m.getPosition() != null) drawInfoWindow(canvas, m);
        }
    }

    private void drawInfoWindow(Canvas canvas, Marker m) {
        RectF icon = iconRect(m, icon(m.getIcon()));
        String title = m.getTitle() == null ? "" : m.getTitle(), snippet = m.getSnippet() == null ? "" : m.getSnippet();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextSize(14 * view.getResources().getDisplayMetrics().density);
        float line = paint.getFontSpacing(), pad = line / 2;
        float width = Math.max(paint.measureText(title), paint.measureText(snippet)) + 2 * pad;
        float height = (snippet.isEmpty() ? 1 : 2) * line + 2 * pad;
        RectF box = new RectF(icon.centerX() - width / 2, icon.top - height - 4, icon.centerX() + width / 2, icon.top - 4);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, pad, pad, paint);
        paint.setColor(Color.rgb(0x33, 0x33, 0x33));
        canvas.drawText(title, box.left + pad, box.top + pad - paint.ascent(), paint);
        paint.setColor(Color.GRAY);
        if (!snippet.isEmpty()) canvas.drawText(snippet, box.left + pad, box.top + pad + line - paint.ascent(), paint);
    }

    /** A tap: the top marker under it gets the click; unless the listener takes it, its info window opens. */
    void tap(float x, float y) {
        List<Marker> order = drawOrder();
        for (int i = order.size() - 1; i >= 0; i--) {
            Marker m = order.get(i);
            if (!m.isVisible() || m.getPosition() == null || !iconRect(m, icon(m.getIcon())).contains(x, y)) continue;
            if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) m.showInfoWindow();
            return;
        }
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        /** status 1: the map was fully drawn. */
        void onMapScreenShot(Bitmap bitmap, int status);
    }
}
