/*
 * Draws a pulsing dot at the device position on an AMap map instead of the SDK's own location
 * icon. applyLocationLayer hides the built-in icon and accuracy circle, turns on the location
 * layer and listens for fixes; each valid fix is posted to mainHandler and goes to updateLocation,
 * which setLocation also calls directly. The first accepted fix creates the marker and starts its
 * animator, and unless autoCentered is already true it invokes the callback and may move the
 * camera; later fixes only move the marker. The disposed flag is checked by the listener,
 * updateLocation and the animator, and dispose releases the marker, animator, bitmap and listener.
 */
package amap.card

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle

class MyLocationController(
    private val context: Context,
    private val aMap: AMap,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {

    /**
     * Created lazily on the first accepted fix and never replaced while it exists.
     */
    private var marker: Marker? = null
    private var pulseAnimator: ValueAnimator? = null
    /**
     * Shared drawing surface reused by every icon redraw; recycled in dispose.
     */
    private var bitmap: Bitmap? = null
    private var disposed: Boolean = false
    /**
     * Once true, fixes only move the marker; false means the next accepted fix runs the one-time
     * callback and camera step.
     */
    private var autoCentered: Boolean = false
    private var onLocationChanged: ((LatLng) -> Unit)? = null
    private var layerEnabled: Boolean = false
    private var lastLocation: LatLng? = null
    private var followLocation: Boolean = true
    private var zoom: Float = 16f

    fun applyLocationLayer(
        followLocation: Boolean = true,
        zoom: Float = 16f,
        onLocationChanged: ((LatLng) -> Unit)? = null,
    ) {
        this.followLocation = followLocation
        this.zoom = zoom
        this.onLocationChanged = onLocationChanged
        // With followLocation false this starts true, so the first fix neither invokes
        // onLocationChanged nor moves the camera.
        autoCentered = !followLocation

        // Set before the permission check, so the button is enabled even when the layer itself is
        // skipped.
        aMap.uiSettings.isMyLocationButtonEnabled = true

        if (!hasLocationPermission()) {
            Log.w("MapCustomMyLocation", "No location permission, skip my-location layer")
            return
        }
        // The fields above are updated on every call, but the style and listener are registered
        // only once, so later calls change how the existing listener behaves.
        if (layerEnabled) return
        layerEnabled = true
        try {
            val myLocationStyle = MyLocationStyle().apply {
                // A 1×1 blank bitmap plus transparent stroke and fill hide the SDK's own dot and
                // accuracy circle; the interval asks for fixes every 2000 ms.
                myLocationIcon(BitmapDescriptorFactory.fromBitmap(createEmptyBitmap()))
                myLocationType(5)
                interval(2000L)
                strokeWidth(0f)
                radiusFillColor(Color.TRANSPARENT)
                strokeColor(Color.TRANSPARENT)
            }
            aMap.myLocationStyle = myLocationStyle
            aMap.isMyLocationEnabled = true
            aMap.setOnMyLocationChangeListener { location: Location? ->
                if (disposed || location == null) return@setOnMyLocationChangeListener
                val latLng = LatLng(location.latitude, location.longitude)
                if (!isValidLatLng(latLng)) return@setOnMyLocationChangeListener
                // Posting keeps marker and camera changes on the handler's looper, the main looper
                // by default.
                mainHandler.post { updateLocation(latLng) }
            }
        } catch (e: Exception) {
            Log.w("MapCustomMyLocation", "enable my location failed: ${e.message}")
        }
    }

    fun enableLocationLayer(
        followLocation: Boolean = true,
        zoom: Float = 16f,
        onLocationChanged: ((LatLng) -> Unit)? = null,
    ) {
        // Same as applyLocationLayer, with identical defaults.
        applyLocationLayer(followLocation, zoom, onLocationChanged)
    }

    fun moveCameraToLocation(zoom: Float) {
        // Prefers the last accepted fix, then the marker position, and does nothing when neither
        // exists.
        val target = lastLocation ?: marker?.position ?: return
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom))
    }

    fun isAutoCentered(): Boolean = autoCentered

    /**
     * Lets a caller that has already positioned the camera suppress the first-fix callback and
     * camera move.
     */
    fun markAutoCentered() {
        autoCentered = true
    }

    /**
     * Runs the same validation and first-fix logic, but on the calling thread rather than through
     * mainHandler.
     */
    fun setLocation(latLng: LatLng) {
        updateLocation(latLng)
    }

    fun dispose() {
        // Set first so posted updates and running animator frames stop before the marker and
        // bitmap are released.
        disposed = true
        pulseAnimator?.cancel()
        pulseAnimator = null
        marker?.remove()
        marker = null
        bitmap?.recycle()
        bitmap = null
        try {
            aMap.setOnMyLocationChangeListener(null)
            aMap.isMyLocationEnabled = false
        } catch (e: Exception) {
            Log.w("MapCustomMyLocation", "dispose location cleanup: ${e.message}")
        }
    }

    @Suppress("DEPRECATION")
    private fun hasLocationPermission(): Boolean {
        @Suppress("DEPRECATION")
        val fine = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        @Suppress("DEPRECATION")
        val coarse =
            context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        return fine == android.content.pm.PackageManager.PERMISSION_GRANTED ||
            coarse == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    private fun createEmptyBitmap(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    private fun updateLocation(latLng: LatLng) {
        if (disposed || !isValidLatLng(latLng)) return
        lastLocation = latLng
        // Only the first call creates a marker, placed at latLng, which is why the first-fix
        // branch can return without moving it.
        placeMarker(latLng)
        if (!autoCentered) {
            autoCentered = true
            onLocationChanged?.invoke(latLng)
            if (followLocation) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
            }
            return
        }
        marker?.position = latLng
    }

    private fun isValidLatLng(latLng: LatLng): Boolean {
        // Coordinates within 0.001 of (0, 0) are rejected, e.g. (0.0005, -0.0002) → false, as are
        // out-of-range values like (91, 10).
        if (kotlin.math.abs(latLng.latitude) < 0.001 &&
            kotlin.math.abs(latLng.longitude) < 0.001
        ) {
            return false
        }
        return latLng.latitude in -90.0..90.0 && latLng.longitude in -180.0..180.0
    }

    private fun placeMarker(latLng: LatLng) {
        if (marker != null) return
        marker = aMap.addMarker(
            MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(0.5f)))
                .anchor(0.5f, 0.5f)
                .zIndex(999f)
                .draggable(false)
                .infoWindowEnable(false),
        )?.apply {
            alpha = 1f
        }
        startPulseAnimation()
    }

    private fun startPulseAnimation() {
        pulseAnimator?.cancel()
        // The inner-disc scale runs 0.5 → 0.72 over 900 ms and back, forever; each frame redraws
        // the icon through updateMarkerIcon.
        pulseAnimator = ValueAnimator.ofFloat(0.5f, 0.72f).apply {
            duration = 900
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { anim ->
                if (disposed) return@addUpdateListener
                val scaleFactor = anim.animatedValue as Float
                updateMarkerIcon(scaleFactor)
            }
            start()
        }
    }

    private fun updateMarkerIcon(scaleFactor: Float) {
        try {
            val m = marker ?: return
            m.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(scaleFactor)))
        } catch (e: Exception) {
            Log.w("MapCustomMyLocation", "updateMarkerIcon failed: ${e.message}")
        }
    }

    /**
     * Reuses the cached bitmap when its width matches and it is not recycled, erases it, then
     * draws an opaque white disc and a colored inner disc; at density 3, size 72 gives radius 36,
     * an outer disc of 30.6 and an inner disc from 18 to about 25.9.
     */
    private fun createMarkerIcon(scaleFactor: Float): Bitmap {
        val size = getIconSizePx()
        val cached = bitmap
        val b = if (cached != null && cached.width == size && !cached.isRecycled) {
            cached
        } else {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap = it }
        }
        b.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(b)
        val radius = size / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(radius, radius, radius * 0.85f, paint)
        paint.color = 0xFF2196F3.toInt()
        // coerceIn keeps the inner disc between 0.5 and 0.72 of the radius whatever factor is
        // passed in.
        canvas.drawCircle(radius, radius, radius * scaleFactor.coerceIn(0.5f, 0.72f), paint)
        return b
    }

    private fun getIconSizePx(): Int {
        val density = context.resources.displayMetrics.density
        // The floor of 24 applies below density 1, e.g. density 0.75 gives 18, raised to 24.
        return (24 * density).toInt().coerceAtLeast(24)
    }
}
