// Stand-in for the AMap SDK's TaxiItem: a taxi ride within a transit step (the stand-in's plain routes hold none).
package com.amap.api.services.route;

public class TaxiItem {
    private final String sname, tname;
    private final float distance, duration;

    TaxiItem(String sname, String tname, float distance, float duration) {
        this.sname = sname;
        this.tname = tname;
        this.distance = distance;
        this.duration = duration;
    }

    public String getmSname() {
        return sname;
    }

    public String getmTname() {
        return tname;
    }

    public float getDistance() {
        return distance;
    }

    public float getDuration() {
        return duration;
    }
}
