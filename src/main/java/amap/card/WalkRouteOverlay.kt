/*
 * Draws one walking route from a WalkPath on the AMap, in the same way as the cycling overlay but
 * with a green polyline and the walk step icon. The constructor stores the map and endpoints; a
 * null point throws IllegalArgumentException. drawRoute resets the polyline options, then for each
 * step in order drops a marker at the step's first point and appends the step's points. It then
 * adds the start and end dots and attaches the accumulated polyline once.
 */
package amap.card

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.WalkPath
import com.amap.api.services.route.WalkStep
import com.cmcc.travelerdialer.R

class WalkRouteOverlay(
    context: Context?, map: AMap?, private val walkPath: WalkPath,
    startPoint: LatLonPoint?, endPoint: LatLonPoint?
) : RouteOverlay(context) {
    private var stepIcon: BitmapDescriptor? = null
    private var polylineOptions: PolylineOptions? = null

    init {
        this.map = map
        this.startPoint = MarkerUtils.toLatLng(startPoint)
        this.endPoint = MarkerUtils.toLatLng(endPoint)
    }

    // 添加步行路线
    fun drawRoute() {
        // Runs before the loop, because addStepPoints uses polylineOptions!! and step markers read
        // stepIcon.
        createPolylineOptions()
        try {
            for (step in walkPath.steps) {
                // A step with an empty polyline throws here; the catch prints it, keeps markers
                // already added and skips the endpoints and the polyline.
                val stepLatLng: LatLng = MarkerUtils.toLatLng(step.polyline[0])
                addStepMarker(step, stepLatLng)
                addStepPoints(step)
            }
            addEndpointMarkers()
            // Attached only after every step's points have been added, since the options are
            // handed to the map in a single addPolyline call.
            attachPolyline()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun createPolylineOptions() {
        // Fetched on each draw, as clear() recycles the bitmap, so every step marker of that draw
        // shares one descriptor.
        stepIcon = getWalkStepIcon()
        polylineOptions = null
        polylineOptions = PolylineOptions()
        polylineOptions!!.color(getGreenColor())
            .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.map_route_texture))
            .width(getLineWidth())
    }

    private fun attachPolyline() {
        addPolyline(polylineOptions)
    }

    private fun addStepPoints(step: WalkStep) {
        polylineOptions!!.addAll(MarkerUtils.toLatLngs(step.polyline))
    }

    private fun addStepMarker(step: WalkStep, position: LatLng) {
        val title = "方向:" + step.action + "\n道路:" + step.road
        // New step markers take the current isVisible value, so a route drawn while markers are
        // hidden starts hidden.
        addMarker(
            MarkerOptions()
                .position(position)
                .title(title)
                .snippet(step.instruction)
                .visible(isVisible)
                .anchor(0.5f, 0.5f) // 居中对齐
                .icon(stepIcon)
        )
    }
}
