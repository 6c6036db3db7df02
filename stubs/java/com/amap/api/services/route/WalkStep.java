// Stand-in for the AMap SDK's WalkStep: one leg of a walk route.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkStep extends RouteStep {
    WalkStep(String instruction, String road, String action, float distance, long duration, List<LatLonPoint> polyline) {
        super(instruction, road, action, distance, duration, polyline);
    }
}
