// Stand-in for the AMap SDK's AMapLocationClient: takes its fixes from Android's LocationManager (GPS and
// network with the fine location permission, network alone with the coarse one) instead of AMap's
// location service. A last known fix under two minutes old is given at once; otherwise the client waits
// for one, at most 30 s. Fixes and failures come to the listener on the main thread.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * startLocation first stops any earlier run, then sets started, which deliver and fail check, so a
 * fix or failure posted after stopLocation or onDestroy is dropped. The 30 s timeout is cancelled
 * by the first fix, by stopLocation and by fail. A fresh last-known fix is posted, and with
 * once-location that is the whole run. Otherwise updates are also requested from each enabled
 * provider.
 */
public class AMapLocationClient {
    private static final long FRESH_NANOS = 120_000_000_000L;
    private static final long TIMEOUT_MILLIS = 30_000;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocationListener systemListener = this::deliver;
    private final Runnable timeout = () -> fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位超时");
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        stopLocation();
        started = true;
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            main.post(() -> fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限"));
            return;
        }
        List<String> providers = new ArrayList<>();
        if (fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
        if (providers.isEmpty()) {
            main.post(() -> fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位服务没有开启"));
            return;
        }
        Location last = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) last = l;
        }
        if (last != null && SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos() < FRESH_NANOS) {
            Location fix = last;
            main.post(() -> deliver(fix));
            if (option.isOnceLocation()) return;
        }
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, option.getInterval(), 0f, systemListener, Looper.getMainLooper());
        }
        main.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    public void stopLocation() {
        started = false;
        main.removeCallbacks(timeout);
        locationManager.removeUpdates(systemListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void deliver(Location fix) {
        if (!started) return;
        main.removeCallbacks(timeout);
        if (!option.isMockEnable() && fix.isMock()) {
            fail(AMapLocation.ERROR_CODE_FAILURE_MOCK_LOCATION, "模拟定位");
            return;
        }
        AMapLocation location = new AMapLocation(fix);
        if (option.isNeedAddress()) location.setAddressFromPlaces();
        if (option.isOnceLocation()) stopLocation();
        if (listener != null) listener.onLocationChanged(location);
    }

    private void fail(int errorCode, String errorInfo) {
        if (!started) return;
        stopLocation();
        if (listener != null) listener.onLocationChanged(new AMapLocation(errorCode, errorInfo));
    }
}
