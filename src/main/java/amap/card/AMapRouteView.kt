/*
 * Hosts an AMap map as a Flutter platform view that plans walk, ride, bus or drive routes between
 * two coordinates and draws the first path returned. Construction builds the map, the route
 * searcher and the per-view method channel, and Flutter then calls showMyLocation, startRoute or
 * clearRoute through that channel. startRoute frames both endpoints and starts an asynchronous
 * search. The listener callback is reposted to the main looper, where the matching handler builds
 * an overlay and sends distance, duration and, for bus, transit segments back as
 * onRouteInfoNotify. Marker taps send title and snippet to Flutter for translation and patch the
 * marker when replies arrive. The disposed flag, checked by the result handlers, map and marker
 * callbacks and channel calls, turns late work into no-ops once dispose has run.
 */
package amap.card

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * 路线规划地图视图。
 * 职责：
 * 1. 初始化私有的 AMap 与 RouteSearch。
 * 2. 规划 / 展示行程路线。
 * 3. 处理方法通道调用并返回路线信息给 Flutter 侧。
 */
class AMapRouteView(
    private val context: Context,
    viewId: Int,
    creationParams: Any?,
    private val messenger: BinaryMessenger,
) : PlatformView, RouteSearch.OnRouteSearchListener {

    /**
     * Kept so initMapView can read the language key and onMapLoaded can log the raw arguments.
     */
    private val creationParams = creationParams
    private val viewId = viewId

    /**
     * Assigned in initMapView; moveToDefaultLocation, showMyLocation and dispose check
     * isInitialized before use.
     */
    private lateinit var mapView: MapView
    private lateinit var aMap: AMap
    private lateinit var routeSearch: RouteSearch

    /**
     * The name ends with viewId, so each view instance talks on its own channel, and the Dart side
     * must build the same name for the view it created.
     */
    private val methodChannel = MethodChannel(messenger, "com.cmcc.pandawander/map_route_channel_$viewId")
    /**
     * Set once by dispose and never cleared.
     */
    private var disposed = false

    /**
     * Route search callbacks are reposted through this so overlay drawing and channel calls run on
     * the main thread, which Flutter method channels require.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Stays null if construction fails before it is created; every use goes through a safe call.
     */
    private var customMyLocation: MyLocationController? = null
    /**
     * Records the mode of the last startRoute request; Drive also covers a missing or unrecognised
     * type.
     */
    private var routeType: RouteType = RouteType.Drive
    /**
     * Endpoints of the last startRoute, set just before the camera move that frames them.
     */
    private var startPoint: LatLng? = null
    private var endPoint: LatLng? = null
    /**
     * At most one overlay per mode is held; a new result of the same mode replaces the reference,
     * and clearRoute clears and drops all four.
     */
    private var walkOverlay: WalkRouteOverlay? = null
    private var driveOverlay: DriveRouteOverlay? = null
    private var rideOverlay: RideRouteOverlay? = null
    private var busOverlay: BusRouteOverlay? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the fields that initMapView reads.
     */
    init {
        initMapView()
    }

    private fun initMapView() {
        Log.d("AMapRouteView", "Init map route view")
        try {
            mapView = MapView(context)
            // The map view is driven through onCreate and onResume here because no activity
            // lifecycle reaches it; dispose pairs these with onPause and onDestroy.
            mapView.onCreate(null)
            mapView.onResume()

            aMap = mapView.map
            routeSearch = RouteSearch(context)
            // Search results come back through the OnRouteSearchListener overrides near the end of
            // the class.
            routeSearch.setRouteSearchListener(this)

            // 应用语言设置
            val args = creationParams as? Map<String, Any?>
            // Example: "zh-Hans" lowercases to "zh-hans" and maps to "zh_cn"; "en_US", any other
            // value, or a missing key maps to "en".
            val language = args?.get("language")?.toString()?.lowercase()
            val aMapLanguage = if (language?.startsWith("zh") == true) "zh_cn" else "en"
            aMap.setMapLanguage(aMapLanguage)

            aMap.uiSettings.isZoomControlsEnabled = false
            aMap.setMinZoomLevel(3f)

            customMyLocation = MyLocationController(context, aMap)
            try {
                // A failure to attach the location layer is logged and does not stop the rest of
                // setup.
                customMyLocation?.enableLocationLayer(true, 15f)
            } catch (e: Exception) {
                Log.w("AMapRouteView", "attach my location failed: ${e.message}")
            }

            // The camera is moved to the default point now and again once the map has loaded,
            // unless a route or location request has marked the view auto-centered by then.
            aMap.setOnMapLoadedListener { onMapLoaded() }
            moveToDefaultLocation()
            aMap.setOnMarkerClickListener { marker ->
                translateMarkerTexts(marker)
                // Returning false leaves AMap's default tap handling in place, so the info window
                // can still open while translations are requested.
                false
            }

            // Registered last, so Flutter calls only reach a view whose map, searcher and location
            // controller exist; if setup throws earlier, no handler is set.
            methodChannel.setMethodCallHandler { call, result ->
                handleMethodCall(call, result)
            }
        } catch (e: Exception) {
            Log.e("AMapRouteView", "Failed to initialize map view", e)
        }
    }

    private fun onMapLoaded() {
        if (disposed) return
        Log.d("AMapRouteView", "Map has loaded, performing deferred configuration.")
        Log.v("AMapRouteView", "args $creationParams")
        // 如果已设置自动定位，则不移动相机
        if (customMyLocation?.isAutoCentered() == true) return
        moveToDefaultLocation()
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (disposed) {
            // Same reply that dispose installs, so callers see one error code either way.
            result.error("disposed", "AMapRouteView already disposed", null)
            return
        }
        when (call.method) {
            "showMyLocation" -> {
                // A missing or non-map argument becomes null, showMyLocation then does nothing,
                // and success is still returned.
                val args = call.arguments as? Map<String, Any?>
                showMyLocation(args)
                result.success(true)
            }
            "startRoute" -> {
                // If the arguments are not a map, no route is planned and success(true) is still
                // returned at the end.
                val args = call.arguments as? Map<String, Any?>
                if (args != null) {
                    // 路径规划时标记为已自动居中
                    customMyLocation?.markAutoCentered()

                    val type = args["type"] as? String
                    // Coordinates must arrive as Double; an integer value from Dart casts to null
                    // and the call ends with invalid_args.
                    val sLat = args["startLat"] as? Double
                    val sLon = args["startLon"] as? Double
                    val eLat = args["endLat"] as? Double
                    val eLon = args["endLon"] as? Double
                    // Overlays are cleared before validation, so even a rejected request removes
                    // the previous route from the map; the references stay until replaced or until
                    // clearRoute runs.
                    walkOverlay?.clear()
                    driveOverlay?.clear()
                    rideOverlay?.clear()
                    busOverlay?.clear()
                    if (sLat == null || sLon == null || eLat == null || eLon == null) {
                        result.error("invalid_args", "startLat/startLon/endLat/endLon required", null)
                        return
                    }
                    val fromPoint = LatLonPoint(sLat, sLon)
                    val toPoint = LatLonPoint(eLat, eLon)
                    val fromAndTo = RouteSearch.FromAndTo(fromPoint, toPoint)
                    try {
                        startPoint = LatLng(sLat, sLon)
                        endPoint = LatLng(eLat, eLon)
                        // Frames both endpoints at once with fixed pixel margins before the search
                        // returns; the result handler later calls fitBounds on its own overlay.
                        val camera = CameraUpdateFactory.newLatLngBoundsRect(
                            LatLngBounds.Builder().include(startPoint).include(endPoint).build(),
                            160,
                            160,
                            180,
                            260
                        )
                        aMap.moveCamera(camera)

                        // Only "walk", "ride" and "bus" are matched; null or any other string
                        // plans a drive route.
                        when (type) {
                            "walk" -> {
                                routeType = RouteType.Walk
                                val query = RouteSearch.WalkRouteQuery(fromAndTo)
                                routeSearch.calculateWalkRouteAsyn(query)
                            }
                            "ride" -> {
                                routeType = RouteType.Ride
                                val query = RouteSearch.RideRouteQuery(fromAndTo)
                                routeSearch.calculateRideRouteAsyn(query)
                            }
                            "bus" -> {
                                routeType = RouteType.Bus
                                // A missing city is sent as an empty string; the two numeric query
                                // arguments are both 0.
                                val city = args["city"] as? String ?: ""
                                val query = RouteSearch.BusRouteQuery(fromAndTo, 0, city, 0)
                                routeSearch.calculateBusRouteAsyn(query)
                            }
                            else -> {
                                routeType = RouteType.Drive
                                val query = RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null, "")
                                // Requests the full result set; the drive handler then turns on
                                // traffic display for the drawn path.
                                query.extensions = "all"
                                routeSearch.calculateDriveRouteAsyn(query)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("AMapRouteView", "startRoute error", e)
                        // Errors thrown during the camera move or query setup are reported as
                        // route_error; a failed search arrives later and reaches only the log.
                        result.error("route_error", e.message, null)
                        return
                    }
                }
                // Success means the search was started, not that a route was found; the route
                // itself arrives later as onRouteInfoNotify.
                result.success(true)
            }
            "clearRoute" -> {
                // Unlike startRoute, this also drops the overlay references.
                walkOverlay?.clear()
                walkOverlay = null
                driveOverlay?.clear()
                driveOverlay = null
                rideOverlay?.clear()
                rideOverlay = null
                busOverlay?.clear()
                busOverlay = null
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun handleWalkRouteResult(errorCode: Int, result: WalkRouteResult?) {
        if (disposed) return
        // On error nothing is drawn and Flutter gets no onRouteInfoNotify for this request.
        if (errorCode != AMapException.CODE_AMAP_SUCCESS) {
            Log.e("AMapRouteView", "onWalkRouteSearched errorCode=$errorCode")
            return;
        }
        // Only the first path is used; a null result or an empty path list is skipped without
        // notifying Flutter.
        if (result != null && (result.paths ?: null)?.isEmpty() == false) {
            val path = result.paths?.getOrNull(0)
            if (path != null) {
                // Walk, ride and bus overlays show their markers, while the drive overlay hides
                // them and shows traffic instead.
                walkOverlay = WalkRouteOverlay(context, aMap, path, result.startPos, result.targetPos)
                walkOverlay?.setMarkersVisible(true)
                walkOverlay?.clear()
                walkOverlay?.drawRoute()
                walkOverlay?.fitBounds()
                // Distance and duration are passed on exactly as the path reports them, with no
                // unit conversion here.
                notifyRouteInfo(path.distance, path.duration)
            }
        }
    }

    private fun handleDriveRouteResult(errorCode: Int, result: DriveRouteResult?) {
        if (disposed) return
        if (errorCode != AMapException.CODE_AMAP_SUCCESS) {
            Log.e("AMapRouteView", "onDriveRouteSearched errorCode=$errorCode")
            return;
        }
        if (result != null && (result.paths ?: null)?.isEmpty() == false) {
            val path = result.paths?.getOrNull(0)
            if (path != null) {
                driveOverlay = DriveRouteOverlay(context, aMap, path, result.startPos, result.targetPos, null)
                driveOverlay?.setMarkersVisible(false)
                driveOverlay?.setTrafficVisible(true)
                driveOverlay?.clear()
                driveOverlay?.drawRoute()
                driveOverlay?.fitBounds()
                notifyRouteInfo(path.distance, path.duration)
            }
        }
    }

    private fun handleBusRouteResult(errorCode: Int, result: BusRouteResult?) {
        if (disposed) return
        if (errorCode != AMapException.CODE_AMAP_SUCCESS) {
            Log.e("AMapRouteView", "onWalkRouteSearched errorCode=$errorCode")
            return;
        }
        if (result != null && (result.paths ?: null)?.isEmpty() == false) {
            val path = result.paths?.getOrNull(0)
            if (path != null) {
                busOverlay = BusRouteOverlay(context, aMap, path, result.startPos, result.targetPos)
                busOverlay?.setMarkersVisible(true)
                busOverlay?.clear()
                // The bus overlay is placed with addToMap, where the other modes call drawRoute.
                busOverlay?.addToMap()
                busOverlay?.fitBounds()
                // Only the bus handler sends transit segments, built from the same path the
                // overlay draws.
                val segments = BusRouteFormatter.buildSegments(path)
                notifyRouteInfo(path.distance, path.duration, segments)
            }
        }
    }

    private fun handleRideRouteResult(errorCode: Int, result: RideRouteResult?) {
        if (disposed) return
        if (errorCode != AMapException.CODE_AMAP_SUCCESS) {
            Log.e("AMapRouteView", "onWalkRouteSearched errorCode=$errorCode")
            return;
        }
        if (result != null && (result.paths ?: null)?.isEmpty() == false) {
            val path = result.paths?.getOrNull(0)
            if (path != null) {
                Log.v("AMapRouteView", "Ride info: total_distance=${path.distance}, total_time=${path.duration}")
                rideOverlay = RideRouteOverlay(context, aMap, path, result.startPos, result.targetPos)
                rideOverlay?.setMarkersVisible(true)
                rideOverlay?.clear()
                rideOverlay?.drawRoute()
                rideOverlay?.fitBounds()
                notifyRouteInfo(path.distance, path.duration)
            }
        }
    }

    override fun dispose() {
        Log.d("AMapRouteView", "Disposing AMapRouteView")
        // This is set before any teardown so that results still queued on the handler and late
        // marker callbacks become no-ops. Later channel calls get the "disposed" error from a
        // handler that no longer holds this view.
        disposed = true
        methodChannel.setMethodCallHandler { _, result ->
            result.error("disposed", "AMapRouteView already disposed", null)
        }
        try {
            // The location controller is released before the map it draws on is destroyed.
            customMyLocation?.dispose()
            // Guards against construction having failed before the map view was assigned.
            if (::mapView.isInitialized) {
                mapView.onPause()
                mapView.onDestroy()
            }
        } catch (e: Exception) {
            Log.e("AMapRouteView", "Error during dispose", e)
        }
    }

    override fun getView(): View {
        Log.v("AMapRouteView", "getView")
        return mapView
    }

    private fun moveToDefaultLocation() {
        if (disposed) return
        if (!::aMap.isInitialized) return
        // Fixed fallback point at zoom 10, used until a route or location request takes the
        // camera.
        val defaultLatLng = LatLng(39.9042, 116.4074)
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 10f))
    }

    // 发送路径规划消息
    private fun notifyRouteInfo(distance: Float, duration: Long, segments: List<Map<String, Any?>>? = null) {
        try {
            // Example: distance 1200.0 and duration 900 give a two-key map; a bus route with three
            // segments also gets a transitSegments entry holding those three maps.
            val info = mutableMapOf<String, Any>(
                "distance" to distance,
                "duration" to duration
            )
            // A null or empty segment list leaves the key out, so the Dart side must treat
            // transitSegments as optional.
            if (!segments.isNullOrEmpty()) {
                info["transitSegments"] = segments
            }
            // Sent without a result callback, so any Dart reply or error is ignored; only
            // exceptions thrown on this side are caught.
            methodChannel.invokeMethod("onRouteInfoNotify", info)
            Log.d("AMapRouteView", "已通知 Flutter 路径规划: 距离=$distance, 时间=$duration, segments=${segments?.size ?: 0}")
        } catch (e: Exception) {
            Log.e("AMapRouteView", "通知 Flutter 路径规划失败: ${e.message}")
        }
    }

    override fun onBusRouteSearched(result: BusRouteResult?, errorCode: Int) {
        // Each listener override hands the raw result to its main-thread handler, swapping the
        // arguments into the handler's (errorCode, result) order.
        mainHandler.post { handleBusRouteResult(errorCode, result) }
    }

    override fun onDriveRouteSearched(result: DriveRouteResult?, errorCode: Int) {
        mainHandler.post { handleDriveRouteResult(errorCode, result) }
    }

    override fun onRideRouteSearched(result: RideRouteResult?, errorCode: Int) {
        mainHandler.post { handleRideRouteResult(errorCode, result) }
    }

    override fun onWalkRouteSearched(result: WalkRouteResult?, errorCode: Int) {
        mainHandler.post { handleWalkRouteResult(errorCode, result) }
    }

    private fun showMyLocation(args: Map<String, Any?>?) {
        if (disposed) return
        if (!::aMap.isInitialized) return
        // 关闭蓝点图层
        customMyLocation?.applyLocationLayer(false, 15f)

        // Accepts any Number, so 39 and 39.0 both work, unlike the Double-only casts in
        // startRoute.
        val lat = (args?.get("latitude") as? Number)?.toDouble()
        val lng = (args?.get("longitude") as? Number)?.toDouble()
        // Defaults to true when missing or not a Boolean.
        val moveCamera = (args?.get("moveCamera") as? Boolean) ?: true

        // With either coordinate missing, only the layer switch-off above takes effect.
        if (lat != null && lng != null) {
            val point = LatLng(lat, lng)
            customMyLocation?.let { custom ->
                custom.markAutoCentered()
                custom.setLocation(point)
            }
            if (moveCamera) {
                // Animated to zoom 15, unlike the instant camera moves used elsewhere.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15f))
            }
        }
    }

    /**
     * 当标记点被点击时，向 Flutter 请求翻译 title 和 snippet。
     */
    private fun translateMarkerTexts(marker: Marker) {
        if (disposed) return

        val title = marker.title ?: ""
        val snippet = marker.snippet ?: ""

        if (title.isBlank() && snippet.isBlank()) return

        // Title and snippet go out as separate calls and may return in any order; each callback
        // touches only its own field.
        if (title.isNotBlank()) {
            methodChannel.invokeMethod(
                "translateRouteMarkerText",
                mapOf("text" to title),
                RouteMarkerTitleCallback(marker)
            )
        }

        if (snippet.isNotBlank()) {
            methodChannel.invokeMethod(
                "translateRouteMarkerText",
                mapOf("text" to snippet),
                RouteMarkerSnippetCallback(marker)
            )
        }
    }

    /**
     * Applies a translated title only when it is non-blank and differs from the current one, so
     * echoing the same text does not reopen the info window; errors and missing handlers leave the
     * marker unchanged.
     */
    private class RouteMarkerTitleCallback(private val marker: Marker) : MethodChannel.Result {
        override fun success(result: Any?) {
            val value = result?.toString()
            if (!value.isNullOrBlank() && value != marker.title) {
                marker.title = value
                marker.showInfoWindow()
            }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    /**
     * Same rule as the title callback, applied to the snippet.
     */
    private class RouteMarkerSnippetCallback(private val marker: Marker) : MethodChannel.Result {
        override fun success(result: Any?) {
            val value = result?.toString()
            if (!value.isNullOrBlank() && value != marker.snippet) {
                marker.snippet = value
                marker.showInfoWindow()
            }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    companion object
}
