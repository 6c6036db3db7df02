/*
 * Shared base for route overlays: it holds the AMap, the route's start and end, every marker and
 * polyline a subclass adds, and lazily built icon bitmaps. Subclasses set map, startPoint and
 * endPoint first, then add step markers and polylines through addMarker and addPolyline. Those
 * methods record what the map returns, so clear and setMarkersVisible can reach the objects later.
 * Each icon getter builds its bitmap once and wraps it in a BitmapDescriptor on every call. clear
 * removes all map objects and recycles those bitmaps, after which the getters build fresh ones.
 */
package amap.card

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.cmcc.travelerdialer.R

abstract class RouteOverlay(context: Context?) {
    companion object {
        private const val ROUTE_WIDTH = 27f
    }

    /**
     * Holds the application context when one is available, else the given context as is; when it
     * is null, every icon getter returns null.
     */
    val context: Context?
    var map: AMap? = null
    /**
     * Holds only objects added through addMarker and addPolyline; clear removes them from the map
     * and then empties both lists.
     */
    private val markers = mutableListOf<Marker>()
    private val polylines = mutableListOf<Polyline>()
    var startPoint: LatLng? = null
    var endPoint: LatLng? = null
    /**
     * Written only by setMarkersVisible; subclasses pass it to new step markers so they match the
     * current visibility.
     */
    var isVisible = true
        private set
    /**
     * Each bitmap field is a cache filled by its getter and reset to null by recycleBitmaps.
     */
    var startDotBitmap: Bitmap? = null
    var endDotBitmap: Bitmap? = null

    // 起终点标记
    var startMarker: Marker? = null
    var endMarker: Marker? = null

    var routeNodeBitmap: Bitmap? = null
    var altRouteNodeBitmap: Bitmap? = null
    var walkStepBitmap: Bitmap? = null
    var rideStepBitmap: Bitmap? = null

    init {
        this.context = context?.applicationContext ?: context
    }

    /**
     * Requires map to be set. The endpoint markers live in their own fields, not in markers, so
     * setMarkersVisible leaves them alone.
     */
    fun addEndpointMarkers() {
        // 起点为绿色小圆点，终点为红色小圆点
        startMarker?.remove()
        // Removing the previous pair first means a repeated call replaces the endpoint markers
        // instead of duplicating them; map!! throws if map is unset.
        endMarker?.remove()
        startMarker = map!!.addMarker(
            MarkerOptions()
                .position(startPoint)
                .icon(getStartIcon())
                .anchor(0.5f, 0.5f) // 居中对齐
                .title("起点")
        )
        endMarker = map!!.addMarker(
            MarkerOptions()
                .position(endPoint)
                .icon(getEndIcon())
                .anchor(0.5f, 0.5f) // 居中对齐
                .title("终点")
        )
    }

    fun addPolyline(options: PolylineOptions?) {
        options?.let {
            // Null options are ignored, and if the map returns null, return exits without
            // recording anything; addMarker follows the same rule.
            polylines += map!!.addPolyline(it) ?: return
        }
    }

    fun addMarker(options: MarkerOptions?) {
        options?.let {
            markers += map!!.addMarker(it) ?: return
        }
    }

    fun recycleBitmaps() {
        // 回收所有位图资源
        startDotBitmap?.recycle()
        // Each field is nulled right after recycling so the matching getter rebuilds it instead of
        // wrapping a recycled bitmap.
        startDotBitmap = null
        endDotBitmap?.recycle()
        endDotBitmap = null

        routeNodeBitmap?.recycle()
        routeNodeBitmap = null
        walkStepBitmap?.recycle()
        walkStepBitmap = null
        altRouteNodeBitmap?.recycle()
        altRouteNodeBitmap = null
        rideStepBitmap?.recycle()
        rideStepBitmap = null
    }

    /**
     * Open so subclasses can widen the box; this default spans only the two endpoints and throws
     * if either is null.
     */
    open fun getBounds(): LatLngBounds {
        return LatLngBounds.builder()
            .include(LatLng(startPoint!!.latitude, startPoint!!.longitude))
            .include(LatLng(endPoint!!.latitude, endPoint!!.longitude))
            .build()
    }

    fun getRouteNodeIcon(): BitmapDescriptor? {
        if (routeNodeBitmap == null && context != null) {
            routeNodeBitmap = MarkerUtils.loadScaledDrawable(context, R.drawable.map_route_node, 1f)
        }
        // Each call wraps the same cached bitmap in a descriptor.
        return routeNodeBitmap?.let { BitmapDescriptorFactory.fromBitmap(it) }
    }

    fun getRedColor(): Int {
        return Color.parseColor("#FF3B30")
    }

    fun getAltRouteNodeIcon(): BitmapDescriptor? {
        if (altRouteNodeBitmap == null && context != null) {
            altRouteNodeBitmap = MarkerUtils.loadScaledDrawable(context, R.drawable.map_route_node_alt, 1f)
        }
        return altRouteNodeBitmap?.let { BitmapDescriptorFactory.fromBitmap(it) }
    }

    fun getBlueColor(): Int {
        return Color.parseColor("#537edc")
    }

    fun getEndIcon(): BitmapDescriptor? {
        if (endDotBitmap == null && context != null) {
            endDotBitmap = MarkerUtils.createDotBitmap(context, isGreen = false)
        }
        return endDotBitmap?.let { BitmapDescriptorFactory.fromBitmap(it) }
    }

    fun getRideStepIcon(): BitmapDescriptor? {
        if (rideStepBitmap == null && context != null) {
            rideStepBitmap = MarkerUtils.loadScaledDrawable(context, R.drawable.map_ride_step, 1f)
        }
        return rideStepBitmap?.let { BitmapDescriptorFactory.fromBitmap(it) }
    }

    /**
     * Open; both overlays here use this default.
     */
    open fun getLineWidth(): Float {
        return ROUTE_WIDTH
    }

    fun getStartIcon(): BitmapDescriptor? {
        if (startDotBitmap == null && context != null) {
            startDotBitmap = MarkerUtils.createDotBitmap(context, isGreen = true)
        }
        return startDotBitmap?.let { BitmapDescriptorFactory.fromBitmap(it) }
    }

    fun getWalkStepIcon(): BitmapDescriptor? {
        if (walkStepBitmap == null && context != null) {
            walkStepBitmap = MarkerUtils.loadScaledDrawable(context, R.drawable.map_walk_step, 1f)
        }
        return walkStepBitmap?.let { BitmapDescriptorFactory.fromBitmap(it) }
    }

    fun getGreenColor(): Int {
        return Color.parseColor("#6db74d")
    }

    /**
     * Endpoint markers are removed from the map, but their fields keep the references;
     * addEndpointMarkers calls remove on them again before replacing them.
     */
    open fun clear() {
        // 清除标记（包括起终点）
        startMarker?.remove()
        endMarker?.remove()
        markers.forEach { it.remove() }
        markers.clear()
        polylines.forEach { it.remove() }
        polylines.clear()

        // 回收位图资源
        recycleBitmaps()
    }

    fun fitBounds() {
        // Only startPoint and map are checked; a missing endPoint makes getBounds throw, and the
        // catch prints the error and ignores it.
        if (startPoint != null && map != null) {
            try {
                // The camera animates to fit both endpoints inside the map view minus fixed pixel
                // margins on each side.
                val bounds: LatLngBounds = getBounds()
                // 使用固定的默认padding值，不依赖外部参数
                map!!.animateCamera(
                    CameraUpdateFactory.newLatLngBoundsRect(
                        bounds,
                        160,  // left
                        160,  // right
                        180,  // top
                        260   // bottom
                    )
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    fun setMarkersVisible(isVisible: Boolean) {
        try {
            // The flag is stored before the loop so markers added later start with the same
            // visibility.
            this.isVisible = isVisible
            if (markers.size > 0) {
                for (i in markers.indices) {
                    markers[i].isVisible = isVisible
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
