// Stand-in for the AMap SDK's DriveStep: one leg of a drive route.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DriveStep extends RouteStep {
    DriveStep(String instruction, String road, String action, float distance, long duration, List<LatLonPoint> polyline) {
        super(instruction, road, action, distance, duration, polyline);
    }
}
