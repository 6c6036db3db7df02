/*
 * Hosts a native map inside a Flutter platform view, showing one marker for each location passed
 * in the creation arguments and highlighting the selected one. Construction builds the map, a
 * floating location button and a method channel for this view, then waits for the map-loaded
 * callback before it parses the locations and places markers. The markers and markerData lists are
 * filled together in the same order, so a marker's position in one list finds its data in the
 * other, and selectedIndex points into both once markers are placed. A marker click redraws every
 * icon, bounces the tapped marker and sends its data to Flutter over the channel. dispose sets a
 * flag that the later callbacks check before they touch the map.
 */
package amap.card

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import amap.card.IconType as MarkerType
import java.util.Locale

/**
 * AMapDetailView - A native Android AMap detail view implementation
 *
 * This class provides a native AMap detail view embedded in Flutter using the PlatformView API.
 * It handles detail view creation, marker management, and interactions.
 */
class AMapDetailView(
    private val context: Context,
    private val viewId: Int,
    private val args: Any?,
    private val messenger: BinaryMessenger
) : PlatformView, AMap.OnMarkerClickListener {
    
    /**
     * Assigned in initMap; if construction throws before this point, dispose skips the lifecycle
     * calls through the isInitialized check.
     */
    private lateinit var mapView: MapView
    private lateinit var container: FrameLayout
    private var locationButton: ImageButton? = null
    private lateinit var aMap: AMap
    /**
     * Only assigned in onMapLoaded when the creation args are a map; icon rendering reads it, so
     * icons must not be built before that point.
     */
    private lateinit var markerType: MarkerType
    /**
     * Parallel to markerData: entry i of each list describes the same marker, which is how clicks
     * and labels find a marker's title and input index.
     */
    private val markers = mutableListOf<Marker>()
    private val markerData = mutableListOf<Map<String, Any?>>()
    /**
     * Starts as the requested input index from the args; addMarkers rewrites it to a position in
     * markers, and clicks set it to the tapped position.
     */
    private var selectedIndex: Int = 0
    /**
     * Holds the single running bounce, so a new click or dispose can cancel it.
     */
    private var animator: ValueAnimator? = null
    /**
     * The channel name ends with viewId, so each view instance gets its own channel.
     */
    private val channel: MethodChannel = MethodChannel(messenger, "com.cmcc.pandawander/map_detail_channel_$viewId")
    /**
     * Set by dispose; the map-loaded, click, button and animation callbacks check it and return
     * early because they can fire after teardown.
     */
    private var disposed = false
    private var customMyLocation: MyLocationController? = null
    
    
    init {
        initMap()
    }
    
    /**
     * Initializes the AMap instance and sets up the map view.
     */
    private fun initMap() {
        Log.d("AMapDetailView", "Init map detail view")
        try {
            mapView = MapView(context)
            aMap = mapView.map

            container = FrameLayout(context).apply {
                addView(mapView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
            }
            // The button is added after the map view, so it is drawn above the map in the
            // FrameLayout.
            addLocationButton()

            // Set up marker click listener
            aMap.setOnMarkerClickListener(this)

            aMap.setMapLanguage(getLanguageCode())
            
            // Configure UI settings at creation time
            aMap.uiSettings.isZoomControlsEnabled = false
            aMap.uiSettings.isMyLocationButtonEnabled = false
            aMap.setMinZoomLevel(3f)

            // Whether locations were passed decides the first argument of enableLocationLayer and
            // whether markAutoCentered is called below, before any marker exists.
            val hasLocations = hasLocations()
            customMyLocation = MyLocationController(context, aMap).apply {
                enableLocationLayer(!hasLocations, 15f)
            }
            aMap.uiSettings.isMyLocationButtonEnabled = false
            
            // The handler is registered during construction; dispose clears it before doing
            // anything else.
            channel.setMethodCallHandler { call, result ->
                handleMethodCall(call, result)
            }

            if (hasLocations) {
                customMyLocation?.markAutoCentered()
            }
            
            // Defer argument parsing and marker setup until the map is loaded
            aMap.setOnMapLoadedListener {
                onMapLoaded()
            }

            // Trigger map lifecycle
            mapView.onCreate(null)
            // onCreate gets no saved state, and the view is resumed at once; it is only paused
            // again in dispose.
            mapView.onResume()
            
        } catch (e: Exception) {
            Log.e("AMapDetailView", "Failed to initialize map view", e)
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setLocationButtonBottomInset" -> {
                // Accepts any numeric type for bottom, so 120.0 becomes 120; a missing value
                // becomes 0.
                val bottom = (call.argument<Number>("bottom") ?: 0).toInt()
                setLocationButtonBottomInset(bottom)
                result.success(null)
            }
            "centerOnMyLocation" -> {
                customMyLocation?.moveCameraToLocation(15f)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun onMapLoaded() {
        // The load callback can arrive after dispose, in which case nothing is parsed.
        if (disposed) return
        Log.d("AMapDetailView", "Map has loaded, performing deferred configuration.")
        
        Log.v("AMapDetailView", "args $args")
        // Parse arguments
        val creationParams = args as? Map<String, Any?>
        
        if (creationParams != null) {
            val type = creationParams["type"] as? String

            // The index must arrive as an Int; any other type, or no value, selects 0.
            selectedIndex = creationParams["index"] as? Int ?: 0

            // Any type other than the three known strings, including null, falls back to Location
            // icons.
            markerType = when (type) {
                "food" -> MarkerType.Food
                "hotel" -> MarkerType.Hotel
                "attraction" -> MarkerType.Attraction
                else -> MarkerType.Location
            }
            
            val inputLocations = creationParams["locations"] as? List<*>
            // Without a locations list no markers are added and the camera is left where it is.
            if (inputLocations != null) {
                addMarkers(inputLocations)
            }
        }
    }

    override fun dispose() {
        Log.d("AMapDetailView", "Disposing AMapDetailView")
        disposed = true
        
        // Detach method handler first
        channel.setMethodCallHandler(null)
        
        try {
            // Cancel animations first to avoid ongoing callbacks
            animator?.cancel()
            // Cleared so a later bounceMarker call starts from a clean state.
            animator = null
            
            customMyLocation?.dispose()
            
            // Clean up markers
            markers.clear()
            // Only the local lists are emptied; markers are not removed from the map one by one.
            markerData.clear()
            
            // Pause/Destroy MapView lifecycle
            if (::mapView.isInitialized) {
                mapView.onPause()
                mapView.onDestroy()
            }
        } catch (e: Exception) {
            Log.e("AMapDetailView", "Error during dispose", e)
        }
    }
    
    /**
     * Adds a location button to the map view (bottom-right).
     */
    private fun addLocationButton() {
        val density = context.resources.displayMetrics.density
        // Sizes scale with density, so 44 at density 2.0 gives an 88px button.
        val buttonSize = (44 * density).toInt()
        // The first bottom margin is 32% of the screen height, so a 2400px screen gives 768px,
        // until Flutter sends setLocationButtonBottomInset.
        val bottomMarginPx = (context.resources.displayMetrics.heightPixels * 0.32f).toInt()
        val button = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_mylocation)
            setColorFilter(Color.parseColor("#338BFF"))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 8f * density
            }
            elevation = 4f * density
            setOnClickListener { onLocationButtonClick(it) }
        }

        val params = FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM or Gravity.END).apply {
            marginEnd = (9 * density).toInt()
            bottomMargin = bottomMarginPx
        }
        container.addView(button, params)
        // Kept so setLocationButtonBottomInset can change its margin later.
        locationButton = button
    }
    
    /**
     * Handles the location button click event.
     */
    private fun onLocationButtonClick(v: View) {
        if (disposed) return
        customMyLocation?.moveCameraToLocation(15f)
    }
    
    /**
     * Adds markers to the map based on the provided location data
     * and centers the camera on the selected marker.
     */
    private fun addMarkers(locationList: List<*>) {
        customMyLocation?.markAutoCentered()
        markers.clear()
        // Both lists are reset together so that they stay parallel.
        markerData.clear()

        Log.v("AMapDetailView", "addMarkers")
        var hasMarkers = false
        locationList.forEachIndexed { index, loc ->
            // Entries that are not maps are skipped
            if (loc !is Map<*, *>) return@forEachIndexed
            val lat = (loc["latitude"] as? Number)?.toDouble()
            val lng = (loc["longitude"] as? Number)?.toDouble()
            // A missing or non-string title becomes a numbered fallback built from the input
            // position plus one, so the third entry gets 3.
            val title = when (val t = loc["title"]) {
                is String -> t
                else -> "位置${index + 1}"
            }
            val address = when (val a = loc["address"]) {
                is String -> a
                else -> ""
            }
            
            // Entries without a numeric latitude and longitude are dropped, so marker positions
            // can differ from input indices; the original index is kept in markerData.
            if (lat != null && lng != null) {
                val markerOption = MarkerOptions()
                    .position(LatLng(lat, lng))
                    .title(title)
                    .snippet(address)
                    .infoWindowEnable(false) // Disable default info window
                    .anchor(0.5f, 1.0f)
                
                val marker = aMap.addMarker(markerOption)
                markers.add(marker!!)
                
                // Store marker data
                markerData.add(mapOf(
                    "index" to index,
                    "latitude" to lat,
                    "longitude" to lng,
                    "title" to title,
                    "address" to address
                ))
                Log.d("AMapDetailView", "Added marker: $title at ($lat, $lng)")
                hasMarkers = true
            }
        }
        
        // Center camera on the selected marker
        if (hasMarkers) {
            // The requested input index is mapped to its marker position. If that entry has no
            // marker, it is clamped to the markers that were actually added, e.g. 5 with 3 markers gives 2.
            val markerPos = markerData.indexOfFirst { it["index"] == selectedIndex }
            val safeIndex = if (markerPos >= 0) markerPos else selectedIndex.coerceIn(0, markers.size - 1)
            // From here selectedIndex is a marker position, not an input index; input [A, invalid,
            // C] with index 2 finds C at marker position 1.
            selectedIndex = safeIndex
            val target = markers[safeIndex].position
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(target, 15f)
            aMap.moveCamera(cameraUpdate)
            Log.d("AMapDetailView", "Centered on selected marker index=$safeIndex at (${target.latitude}, ${target.longitude})")
        } else {
            val defaultLatLng = LatLng(39.9042, 116.4074) // Default to Beijing
            // Zoom 10 is used for the fallback view, against 15 for a marker.
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(defaultLatLng, 10f)
            aMap.moveCamera(cameraUpdate)
        }
        
        if (markers.isNotEmpty()) {
            // markerType is already set at this point, because onMapLoaded assigns it before
            // calling addMarkers.
            refreshMarkerIcons()
        }
    }

    override fun getView(): View {
        Log.v("AMapDetailView", "getView")
        // Returns the wrapping FrameLayout, so the location button comes with the map.
        return container
    }

    /**
     * Handles marker click events.
     * Triggers a bounce animation and sends click data back to Flutter.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        // Returning false after dispose leaves the click to the map's default handling.
        if (disposed) return false
        
        try {
            // The tapped marker's list position indexes markerData and becomes the new selection.
            val index = markers.indexOf(marker)
            if (index >= 0 && index < markerData.size) {
                val data = markerData[index]
                
                selectedIndex = index
                // All icons are redrawn, so the previous selection loses its highlight and label
                // before the bounce starts.
                refreshMarkerIcons()
                bounceMarker(marker)
                
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(marker.position))
                
                // Sends the stored map, whose index is the original input index rather than the
                // marker position.
                channel.invokeMethod("onMarkerClick", data)
                val title = data["title"]
                val index = data["index"]
                Log.d("AMapDetailView", "Marker clicked: $title at index $index")
                // Returning true marks the click as handled.
                return true
            }
        } catch (e: Exception) {
            Log.e("AMapDetailView", "Error handling marker click", e)
        }
        return false
    }
    
    /**
     * Animates the marker with a bounce effect (scale up then down).
     */
    private fun bounceMarker(marker: Marker) {
        if (disposed) return
        // A bounce still running on another marker is stopped, so only one animator ever drives
        // icons.
        animator?.cancel()
        
        // The scale goes 1, then 1.2, then back to 1 over 400 ms, ending at the normal selected
        // size.
        animator = ValueAnimator.ofFloat(1f, 1.2f, 1f).apply {
            duration = 400
            addUpdateListener { anim ->
                if (disposed) return@addUpdateListener
                try {
                    val scale = anim.animatedValue as Float
                    // Each frame rebuilds a full bitmap at the current scale, with the selected
                    // label.
                    updateMarkerIcon(marker, markers.indexOf(marker), selected = true, scale = scale)
                } catch (e: Exception) {
                    Log.e("AMapDetailView", "Error during marker animation", e)
                    // Cancel animation on error
                    cancel()
                }
            }
            start()
        }
    }

    private fun updateMarkerIcon(marker: Marker, index: Int, selected: Boolean, scale: Float) {
        // Only the selected marker carries its title as a label; the others get none.
        val label = if (selected) getMarkerTitle(index) else null
        // Label width is capped at half the screen width, so 540px on a 1080px screen.
        val descriptor = MarkerUtils.createMarkerIcon(
            context = context,
            highlighted = selected,
            scaleFactor = scale,
            markerType = markerType,
            label = label,
            labelMaxWidthPx = screenCenterX()
        )
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(descriptor.bitmap))
        // The anchor comes from the descriptor together with the bitmap, replacing the 0.5, 1.0
        // anchor set when the marker was created.
        marker.setAnchor(descriptor.anchorX, descriptor.anchorY)
    }

    private fun hasLocations(): Boolean {
        // Reads args directly because it runs during construction, before onMapLoaded parses them;
        // an empty list counts as no locations.
        val creationParams = args as? Map<String, Any?>
        val inputLocations = creationParams?.get("locations") as? List<*>
        return inputLocations != null && inputLocations.isNotEmpty()
    }

    private fun getMarkerTitle(index: Int): String? {
        // Out-of-range positions, such as -1 from indexOf on an unknown marker, give no label.
        if (index < 0 || index >= markerData.size) return null
        return markerData[index]["title"] as? String
    }

    private fun screenCenterX(): Float {
        return context.resources.displayMetrics.widthPixels / 2f
    }

    private fun getLanguageCode(): String {
        val creationParams = args as? Map<String, Any?>
        // Any value starting with zh after lowercasing, such as ZH-TW, maps to zh_cn; everything
        // else, including a missing value, maps to en.
        val language = creationParams?.get("language")?.toString()?.lowercase(Locale.ROOT)
        return when {
            language?.startsWith("zh") == true -> "zh_cn"
            else -> "en"
        }
    }

    private fun setLocationButtonBottomInset(bottomInset: Int) {
        // Does nothing if the button was never created.
        val button = locationButton ?: return
        val params = button.layoutParams as FrameLayout.LayoutParams
        // Negative insets are clamped to 0.
        params.bottomMargin = bottomInset.coerceAtLeast(0)
        button.layoutParams = params
    }

    private fun refreshMarkerIcons() {
        // Every marker is redrawn at scale 1 and highlighted only where its position equals
        // selectedIndex.
        markers.forEachIndexed { index, marker ->
            updateMarkerIcon(marker, index, selected = index == selectedIndex, scale = 1f)
        }
    }
}
