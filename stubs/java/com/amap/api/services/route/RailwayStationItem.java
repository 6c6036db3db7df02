// Stand-in for the AMap SDK's RailwayStationItem: a station of a train ride.
package com.amap.api.services.route;

public class RailwayStationItem {
    private final String name;

    RailwayStationItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
