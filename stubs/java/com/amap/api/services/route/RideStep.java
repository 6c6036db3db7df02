// Stand-in for the AMap SDK's RideStep: one leg of a ride route.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RideStep extends RouteStep {
    RideStep(String instruction, String road, String action, float distance, long duration, List<LatLonPoint> polyline) {
        super(instruction, road, action, distance, duration, polyline);
    }
}
