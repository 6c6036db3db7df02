// Stand-in for the AMap SDK's AMapLocation: a fix (an android.location.Location) with an error code, and the
// address of the place it is at, which the stand-in takes from its place list (PlaceList).
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

import com.amap.api.services.core.PlaceList;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 13;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    public static final int ERROR_CODE_FAILURE_MOCK_LOCATION = 15;
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_NETWORK = 5;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String province, city, district, cityCode, adCode, address, poiName;

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    /** Takes the city and district of the nearest listed place, and its address and name when within 1 km. */
    void setAddressFromPlaces() {
        PlaceList.Place p = PlaceList.nearest(getLatitude(), getLongitude());
        double d = p.distanceTo(getLatitude(), getLongitude());
        if (d > PlaceList.AREA_RADIUS_METRES) return;
        province = p.province;
        city = p.city;
        district = p.district;
        cityCode = p.cityCode;
        adCode = p.adCode;
        address = province + (city.equals(province) ? "" : city) + district;
        if (d <= 1000) {
            address = p.formatAddress();
            poiName = p.name;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public int getLocationType() {
        return LocationManager.GPS_PROVIDER.equals(getProvider()) ? LOCATION_TYPE_GPS : LOCATION_TYPE_NETWORK;
    }

    /** The place list holds no country: null. */
    public String getCountry() {
        return null;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    /** The place list holds no street: null. */
    public String getStreet() {
        return null;
    }

    /** The place list holds no street number: null. */
    public String getStreetNum() {
        return null;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getAddress() {
        return address;
    }

    public String getPoiName() {
        return poiName;
    }

    /** The place list holds no area of interest: null. */
    public String getAoiName() {
        return null;
    }
}
