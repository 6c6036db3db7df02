// Stand-in for the AMap SDK's PoiItem: one place found by the keyword search.
package com.amap.api.services.core;

public class PoiItem {
    private final PlaceList.Place place;

    /**
     * Built from a place-list entry, while AMap's PoiItem takes an id, point, title and snippet.
     */
    public PoiItem(PlaceList.Place place) {
        this.place = place;
    }

    public String getPoiId() {
        return place.id;
    }

    public String getTitle() {
        return place.name;
    }

    public String getSnippet() {
        return place.address;
    }

    public LatLonPoint getLatLonPoint() {
        return new LatLonPoint(place.latitude, place.longitude);
    }

    public String getTypeCode() {
        return place.typeCode;
    }

    public String getProvinceName() {
        return place.province;
    }

    public String getCityName() {
        return place.city;
    }

    public String getCityCode() {
        return place.cityCode;
    }

    public String getAdName() {
        return place.district;
    }

    public String getAdCode() {
        return place.adCode;
    }
}
