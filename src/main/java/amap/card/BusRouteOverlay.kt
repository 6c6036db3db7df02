/*
 * Draws a bus path onto the map in a single addToMap call. It goes through the path's steps in
 * order and then adds the endpoint markers. Every marker and polyline goes through the base
 * class's addMarker and addPolyline. The init block has already stored the map and the converted
 * start and end on the RouteOverlay base.
 */
package amap.card

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusPath
import com.amap.api.services.route.RouteBusLineItem
import com.amap.api.services.route.RouteBusWalkItem
import com.cmcc.travelerdialer.R

/**
 * Draws a BusPath step by step: each walk as its own polyline with a marker per walk step, as
 * WalkRouteOverlay does, and each bus or subway ride as its own polyline with a marker at the
 * boarding stop. Construction throws if start or end is null.
 */
class BusRouteOverlay(
    context: Context?, map: AMap?, private val busPath: BusPath,
    startPoint: LatLonPoint?, endPoint: LatLonPoint?
) : RouteOverlay(context) {

    init {
        this.map = map
        this.startPoint = MarkerUtils.toLatLng(startPoint)
        this.endPoint = MarkerUtils.toLatLng(endPoint)
    }

    // 添加公交路线
    fun addToMap() {
        // Any Throwable stops drawing at that point, such as an index error from a walk step or
        // ride with no points. Overlays already added stay on the map, but later steps and the
        // endpoint markers are skipped.
        try {
            for (step in busPath.steps) {
                // Within one step the walk is added before the ride. A step missing either part
                // adds nothing for it.
                step.walk?.let { addWalk(it) }
                step.busLine?.let { addBusLine(it) }
            }
            addEndpointMarkers()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun addWalk(walk: RouteBusWalkItem) {
        val options = PolylineOptions()
            .color(getGreenColor())
            .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.map_route_texture))
            .width(getLineWidth())
        // Every walk step appends its points to the same options object. A walk of three steps
        // therefore gives three markers but one polyline, added after the loop.
        for (step in walk.steps) {
            addMarker(
                MarkerOptions()
                    .position(MarkerUtils.toLatLng(step.polyline[0]))
                    .title("方向:" + step.action + "\n道路:" + step.road)
                    .snippet(step.instruction)
                    .visible(isVisible)
                    .anchor(0.5f, 0.5f) // 居中对齐
                    .icon(getWalkStepIcon())
            )
            options.addAll(MarkerUtils.toLatLngs(step.polyline))
        }
        addPolyline(options)
    }

    private fun addBusLine(bus: RouteBusLineItem) {
        val points = MarkerUtils.toLatLngs(bus.polyline)
        // orEmpty keeps a missing station name from printing as null. A ride with no arrival
        // station reads as the departure name, an arrow and nothing after it.
        addMarker(
            MarkerOptions()
                .position(points[0])
                .title(bus.busLineName)
                .snippet(bus.departureBusStation?.busStationName.orEmpty() + " → " + bus.arrivalBusStation?.busStationName.orEmpty())
                .visible(isVisible)
                .anchor(0.5f, 0.5f) // 居中对齐
                .icon(getAltRouteNodeIcon())
        )
        addPolyline(
            PolylineOptions()
                .color(getRedColor())
                .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.map_route_texture))
                .width(getLineWidth())
                .addAll(points)
        )
    }
}
