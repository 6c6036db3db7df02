// Stand-in for the AMap SDK's RouteRailwayItem: a train ride within a transit step (the stand-in's plain
// routes hold none).
package com.amap.api.services.route;

public class RouteRailwayItem {
    private final String name, time;
    private final RailwayStationItem departurestop, arrivalstop;
    private final float distance;

    RouteRailwayItem(String name, String time, RailwayStationItem departurestop, RailwayStationItem arrivalstop,
                     float distance) {
        this.name = name;
        this.time = time;
        this.departurestop = departurestop;
        this.arrivalstop = arrivalstop;
        this.distance = distance;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public RailwayStationItem getDeparturestop() {
        return departurestop;
    }

    public RailwayStationItem getArrivalstop() {
        return arrivalstop;
    }

    public float getDistance() {
        return distance;
    }
}
