// Stand-in for the AMap SDK's CameraUpdate: a camera move (see CameraUpdateFactory), worked out on a Web
// Mercator plane of 256 pixels at zoom 0.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int left, right, top, bottom;

    /** A null target keeps the centre, a NaN zoom the zoom; bounds (with padding in pixels) set both. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int left, int right, int top, int bottom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    /**
     * The camera after this move on a map of width x height pixels. Bounds fill the map less the padding at
     * the largest zoom that holds them; on a map too small for the padding only the centre moves.
     */
    CameraPosition apply(CameraPosition current, int width, int height, float minZoom, float maxZoom) {
        LatLng t = target == null ? current.target : target;
        float z = Float.isNaN(zoom) ? current.zoom : zoom;
        if (bounds != null) {
            double x1 = x(bounds.southwest.longitude), x2 = x(bounds.northeast.longitude);
            double y1 = y(bounds.northeast.latitude), y2 = y(bounds.southwest.latitude);
            double w = width - left - right, h = height - top - bottom;
            if (w > 0 && h > 0) {
                double fit = Math.min(w / Math.max((x2 - x1) * 256, 1e-9), h / Math.max((y2 - y1) * 256, 1e-9));
                z = (float) Math.min(maxZoom, Math.log(fit) / Math.log(2));
            }
            // The bounds' centre goes to the centre of the padded area.
            double scale = 256 * Math.pow(2, Math.max(minZoom, Math.min(maxZoom, z)));
            t = point((x1 + x2) / 2 + (right - left) / 2.0 / scale, (y1 + y2) / 2 + (bottom - top) / 2.0 / scale);
        }
        return new CameraPosition(t, Math.max(minZoom, Math.min(maxZoom, z)));
    }

    /** Web Mercator x of a longitude, 0..1. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y of a latitude, 0 (north) .. 1 (south). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng point(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
