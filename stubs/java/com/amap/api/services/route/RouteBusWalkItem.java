// Stand-in for the AMap SDK's RouteBusWalkItem: the walk within a transit step.
package com.amap.api.services.route;

import java.util.List;

public class RouteBusWalkItem extends WalkPath {
    RouteBusWalkItem(float distance, long duration, List<WalkStep> steps) {
        super(distance, duration, steps);
    }
}
