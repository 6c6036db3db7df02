// Stand-in for the AMap SDK's BusStep: one step of a transit route; each part is null when the step has none.
package com.amap.api.services.route;

public class BusStep {
    private final RouteBusWalkItem walk;
    private final RouteBusLineItem busLine;
    private final RouteRailwayItem railway;
    private final TaxiItem taxi;
    private final Doorway entrance, exit;

    BusStep(RouteBusWalkItem walk, RouteBusLineItem busLine, RouteRailwayItem railway, TaxiItem taxi,
            Doorway entrance, Doorway exit) {
        this.walk = walk;
        this.busLine = busLine;
        this.railway = railway;
        this.taxi = taxi;
        this.entrance = entrance;
        this.exit = exit;
    }

    public RouteBusWalkItem getWalk() {
        return walk;
    }

    public RouteBusLineItem getBusLine() {
        return busLine;
    }

    public RouteRailwayItem getRailway() {
        return railway;
    }

    public TaxiItem getTaxi() {
        return taxi;
    }

    public Doorway getEntrance() {
        return entrance;
    }

    public Doorway getExit() {
        return exit;
    }
}
