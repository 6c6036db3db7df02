// Stand-in for the AMap SDK's RouteBusLineItem: the ride on one line within a transit step.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RouteBusLineItem {
    private final String busLineName, busLineType;
    private final BusStationItem departureBusStation, arrivalBusStation;
    private final int passStationNum;
    private final float distance, duration;
    private final List<LatLonPoint> polyline;

    RouteBusLineItem(String busLineName, String busLineType, BusStationItem departureBusStation,
                     BusStationItem arrivalBusStation, int passStationNum, float distance, float duration,
                     List<LatLonPoint> polyline) {
        this.busLineName = busLineName;
        this.busLineType = busLineType;
        this.departureBusStation = departureBusStation;
        this.arrivalBusStation = arrivalBusStation;
        this.passStationNum = passStationNum;
        this.distance = distance;
        this.duration = duration;
        this.polyline = polyline;
    }

    public String getBusLineName() {
        return busLineName;
    }

    public String getBusLineType() {
        return busLineType;
    }

    public BusStationItem getDepartureBusStation() {
        return departureBusStation;
    }

    public BusStationItem getArrivalBusStation() {
        return arrivalBusStation;
    }

    /** The stops passed between boarding and getting off. */
    public int getPassStationNum() {
        return passStationNum;
    }

    public float getDistance() {
        return distance;
    }

    /** Seconds. */
    public float getDuration() {
        return duration;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
