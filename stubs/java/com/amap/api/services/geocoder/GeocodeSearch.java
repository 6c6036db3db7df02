// Stand-in for the AMap SDK's GeocodeSearch: address to coordinates and back, worked out on the stand-in's
// place list (PlaceList) instead of AMap's servers. Answers come on the main thread, after the request returns.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    public static final String GPS = "gps";
    public static final String AMAP = "autonavi";

    private final Handler main;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        main = new Handler(context.getMainLooper());
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** The nearest listed place's city; its own address when it lies within the query's radius. */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint point = query.getPoint();
        PlaceList.Place p = PlaceList.nearest(point.getLatitude(), point.getLongitude());
        double d = p.distanceTo(point.getLatitude(), point.getLongitude());
        RegeocodeAddress address = d > PlaceList.AREA_RADIUS_METRES
                ? new RegeocodeAddress("", "", "", "", "", "")
                : new RegeocodeAddress(d <= query.getRadius() ? p.formatAddress() + p.name
                        : p.province + (p.city.equals(p.province) ? "" : p.city) + p.district,
                        p.province, p.city, p.district, p.cityCode, p.adCode);
        RegeocodeResult result = new RegeocodeResult(query, address);
        main.post(() -> {
            if (listener != null) listener.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    /** The listed places whose name or full address the query names, within the query's city if it has one. */
    public void getFromLocationNameAsyn(GeocodeQuery query) {
        String name = query.getLocationName() == null ? "" : query.getLocationName().trim();
        String city = query.getCity() == null ? "" : query.getCity();
        List<GeocodeAddress> found = new ArrayList<>();
        for (PlaceList.Place p : PlaceList.all()) {
            boolean named = p.formatAddress().contains(name) || name.contains(p.name)
                    || name.contains(p.formatAddress()) || p.name.contains(name);
            if (!name.isEmpty() && named && (city.isEmpty() || p.inCity(city))) found.add(new GeocodeAddress(p));
        }
        int code = name.isEmpty() ? AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER : AMapException.CODE_AMAP_SUCCESS;
        GeocodeResult result = name.isEmpty() ? null : new GeocodeResult(query, found);
        main.post(() -> {
            if (listener != null) listener.onGeocodeSearched(result, code);
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
