package amap.card

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveStep
import com.cmcc.travelerdialer.R

/**
 * Draws a DrivePath as one marker per step at the step's first point, with all step points joined
 * into a single polyline, plus a marker on each through point. Construction throws if start or end
 * is null.
 */
class DriveRouteOverlay(
    context: Context?, map: AMap?, private val drivePath: DrivePath,
    startPoint: LatLonPoint?, endPoint: LatLonPoint?,
    private val throughPointList: List<LatLonPoint>?
) : RouteOverlay(context) {
    private var stepIcon: BitmapDescriptor? = null
    private var polylineOptions: PolylineOptions? = null
    private var isTrafficVisible = false

    init {
        this.map = map
        this.startPoint = MarkerUtils.toLatLng(startPoint)
        this.endPoint = MarkerUtils.toLatLng(endPoint)
    }

    /**
     * Traffic shows through the map's traffic layer, switched with the route in drawRoute().
     */
    fun setTrafficVisible(visible: Boolean) {
        isTrafficVisible = visible
    }

    // 添加驾车路线
    fun drawRoute() {
        // Fresh options on each call so the points from an earlier draw are not appended again.
        createPolylineOptions()
        try {
            for (step in drivePath.steps) {
                // A step with no points throws here. It is caught below, so earlier step markers
                // stay, but no endpoints or polyline are added.
                val stepLatLng: LatLng = MarkerUtils.toLatLng(step.polyline[0])
                addStepMarker(step, stepLatLng)
                addStepPoints(step)
            }
            addThroughPointMarkers()
            addEndpointMarkers()
            attachPolyline()
            map?.isTrafficEnabled = isTrafficVisible
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun createPolylineOptions() {
        // Fetched on each draw, as clear() recycles the bitmap, so every step marker of that draw
        // shares one descriptor.
        stepIcon = getRouteNodeIcon()
        polylineOptions = null
        polylineOptions = PolylineOptions()
        polylineOptions!!.color(getBlueColor())
            .setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.map_route_texture))
            .width(getLineWidth())
    }

    private fun attachPolyline() {
        addPolyline(polylineOptions)
    }

    private fun addStepPoints(step: DriveStep) {
        polylineOptions!!.addAll(MarkerUtils.toLatLngs(step.polyline))
    }

    private fun addStepMarker(step: DriveStep, position: LatLng) {
        val title = "方向:" + step.action + "\n道路:" + step.road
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

    private fun addThroughPointMarkers() {
        throughPointList?.forEach { point ->
            addMarker(
                MarkerOptions()
                    .position(MarkerUtils.toLatLng(point))
                    .title("途经点")
                    .visible(isVisible)
                    .anchor(0.5f, 0.5f)
                    .icon(getAltRouteNodeIcon())
            )
        }
    }
}
