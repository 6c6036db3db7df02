// Stand-in for the AMap SDK's RegeocodeAddress: what lies at a point. Outside every known city all is empty.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    /**
     * Six strings only, without the nearby places, roads or township that AMap's class returns.
     */
    private final String formatAddress, province, city, district, cityCode, adCode;

    RegeocodeAddress(String formatAddress, String province, String city, String district, String cityCode,
                     String adCode) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.district = district;
        this.cityCode = cityCode;
        this.adCode = adCode;
    }

    public String getFormatAddress() {
        return formatAddress;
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

    public String getCityCode() {
        return cityCode;
    }

    public String getAdCode() {
        return adCode;
    }
}
