// Stand-in for the AMap SDK's Tip: one suggestion for a keyword being typed.
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;

public class Tip {
    private final PlaceList.Place place;

    Tip(PlaceList.Place place) {
        this.place = place;
    }

    public String getPoiID() {
        return place.id;
    }

    public String getName() {
        return place.name;
    }

    public LatLonPoint getPoint() {
        return new LatLonPoint(place.latitude, place.longitude);
    }

    /** The city and district, e.g. "北京市东城区". */
    public String getDistrict() {
        return place.city + place.district;
    }

    public String getAdcode() {
        return place.adCode;
    }

    public String getAddress() {
        return place.address;
    }

    public String getTypeCode() {
        return place.typeCode;
    }
}
