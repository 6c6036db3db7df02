/*
 * Shows an AMap map inside a Flutter platform view and reports a PNG snapshot of it back to
 * Flutter over a method channel. Construction builds the MapView, applies the language and UI
 * settings from the creation parameters, registers the load and camera listeners, and then calls
 * onCreate and onResume. Once the map has loaded, the camera moves to the given coordinates and
 * places a marker there, or moves to a fixed default point. Each finished camera move schedules a
 * screenshot 1.5 s later. That screenshot is written into the cache directory taken from the
 * creation parameters, and its path is sent as "onMapSnapshotCreated".
 */
package amap.card

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.io.FileOutputStream

/**
 * The creation parameters are kept for the view's whole life because the load listener and
 * saveSnapshot read them again, and viewId is echoed in the success notification.
 */
class MapCardView(
    private val context: Context,
    private val messenger: BinaryMessenger,
    private val viewId: Int,
    private val creationParams: Any?,
    private val methodChannel: MethodChannel,
) : PlatformView {

    /**
     * It is assigned before the try block in initializeMap, so a failure in the MapView
     * constructor propagates out of the constructor instead of being logged.
     */
    private lateinit var mapView: MapView
    private var mapLoadedListener: AMap.OnMapLoadedListener? = null
    /**
     * Each snapshot request replaces this with a new listener object.
     */
    private var screenShotListener: AMap.OnMapScreenShotListener? = null

    init {
        initializeMap()
    }

    private fun initializeMap() {
        mapView = MapView(context)
        try {
            mapView.map.isMyLocationEnabled = false

            // 地图语言设置
            val paramsMap = creationParams as? Map<String, Any?>
            val languageParam = paramsMap?.get("language")?.toString()
            // "zh-TW" or "ZH_cn" give true, "en_US" gives false, and a missing value gives false,
            // so only a "zh" prefix selects "zh_cn".
            val isChinese = languageParam?.lowercase()?.startsWith("zh") ?: false
            val mapLanguage = if (isChinese) "zh_cn" else "en"
            mapView.map.setMapLanguage(mapLanguage)

            // 隐藏缩放控件
            mapView.map.uiSettings.isZoomControlsEnabled = false

            // 设置地图最小缩放级别
            mapView.map.minZoomLevel = 3f

            // 设置地图加载监听器，在监听器中设置位置
            mapLoadedListener = object : AMap.OnMapLoadedListener {
                // Camera placement waits for this callback, and creationParams is read again here
                // rather than reusing the outer local.
                override fun onMapLoaded() {
                    Log.d("AMapCardView", "Map has loaded, performing deferred configuration.")
                    try {
                        // 安全地处理不同类型的creationParams
                        val paramsMap = creationParams as? Map<String, Any?>
                        if (paramsMap != null) {
                            // 处理初始经纬度
                            val initialLatitude = paramsMap["initialLatitude"] as? Double
                            val initialLongitude = paramsMap["initialLongitude"] as? Double

                            // Both values must arrive as Double; if either is missing or of
                            // another type, the default view below is used.
                            if (initialLatitude != null && initialLongitude != null) {
                                // 设置中心点和缩放级别
                                 val zoomPoint = LatLng(initialLatitude, initialLongitude)
                                 // A given location uses zoom 15, while the default point uses the
                                 // wider zoom 10.
                                 val cameraUpdate = CameraUpdateFactory.newLatLngZoom(zoomPoint, 15f)
                                 mapView.map.moveCamera(cameraUpdate)

                                 val markerOptions = MarkerOptions()
                                 markerOptions.position(LatLng(initialLatitude, initialLongitude))
                                 markerOptions.title("目标位置")
                                 val marker = mapView.map.addMarker(markerOptions)
                                 
                                // The default marker image is swapped for this bitmap, and the
                                // anchor values that come with it are applied on the next lines.
                                val bitmapObj = MarkerUtils.createMarkerIcon(
                                    context = context,
                                    highlighted=false,
                                    scaleFactor = 1.0f,
                                    markerType = IconType.Location
                                )

                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapObj.bitmap))
                                marker.setAnchor(bitmapObj.anchorX, bitmapObj.anchorY)
                            } else {
                                Log.d("AMapCardView", "No initial location provided, using default")

                                // 设置默认位置
                                val defaultPoint = LatLng(39.9042, 116.4074)
                                val defaultCameraUpdate = CameraUpdateFactory.newLatLngZoom(defaultPoint, 10f)
                                mapView.map.moveCamera(defaultCameraUpdate)
                            }
                        } else {
                            // This branch also covers creationParams of a non-Map type, for
                            // example a plain string.
                            Log.d("AMapCardView", "Creation params is not a Map or null, using default location")

                            // 设置默认位置
                            val defaultPoint = LatLng(39.9042, 116.4074)
                            val defaultCameraUpdate = CameraUpdateFactory.newLatLngZoom(defaultPoint, 10f)
                            mapView.map.moveCamera(defaultCameraUpdate)
                        }
                    } catch (e: Exception) {
                        Log.e("AMapCardView", "Error configuring map: ${e.message}", e)
                    }
                }
            }
            // The listener is also held in a field so that dispose can detach it and drop the
            // reference.
            mapView.map.setOnMapLoadedListener(mapLoadedListener)

            // 监听相机变化，地图稳定后创建快照
            mapView.map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChange(cameraPosition: CameraPosition) {
                    // 相机开始变化时的回调
                }

                // Every finished move posts its own delayed task, and earlier posts are not
                // cancelled, so three quick moves lead to three snapshots.
                override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        createMapSnapshot()
                    }, 1500L)
                }
            })

            // 关键：必须调用 onCreate 和 onResume 来初始化 MapView
            mapView.onCreate(null)
            // onCreate must come before onResume, and both run only after every listener is
            // registered.
            mapView.onResume()

        } catch (e: Exception) {
            Log.e("AMapCardView", "Error initializing map: ${e.message}", e)
        }
    }

    override fun getView(): View {
        Log.v("AMapCardView", "getView called - returning MapView")
        return mapView
    }

    override fun dispose() {
        Log.d("AMapCardView", "dispose called")
        try {
            // 清理监听器，防止内存泄漏
            mapView.map.setOnMapLoadedListener(null)
            mapLoadedListener = null
            screenShotListener = null
            // The teardown reverses the start order, pausing and then destroying, and any
            // exception is only logged.
            mapView.onPause()
            mapView.onDestroy()
            Log.d("AMapCardView", "MapView disposed successfully")
        } catch (e: Exception) {
            Log.e("AMapCardView", "Error during dispose: ${e.message}", e)
        }
    }

    private fun createMapSnapshot() {
        Log.v("AMapCardView", "createMapSnapshotWithAMapAPI")
        screenShotListener = object : AMap.OnMapScreenShotListener {
            // Both overloads behave the same way and ignore status. A null bitmap is only logged,
            // so Flutter gets no notification in that case.
            override fun onMapScreenShot(bitmap: Bitmap?) {
                if (bitmap != null) {
                    Log.d("AMapCardView", "Screenshot bitmap created: ${bitmap.width}x${bitmap.height}")
                    saveSnapshot(bitmap)
                } else {
                    Log.w("AMapCardView", "Screenshot bitmap is null, falling back to manual draw")
                }
            }

            override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                if (bitmap != null) {
                    Log.d("AMapCardView", "Screenshot bitmap created: ${bitmap.width}x${bitmap.height}")
                    saveSnapshot(bitmap)
                } else {
                    Log.w("AMapCardView", "Screenshot bitmap is null, falling back to manual draw")
                }
            }
        }

        try {
            mapView.map.getMapScreenShot(screenShotListener)
        } catch (e: Exception) {
            Log.e("AMapCardView", "Error getting map screenshot: ${e.message}", e)
        }
    }

    private fun saveSnapshot(bitmap: Bitmap) {
        try {
            // 获取起始经纬度参数
            val paramsMap = creationParams as? Map<String, Any?>
            // With latitude 31.23 and longitude 121.47, the file name becomes
            // "map_cache_31.23_121.47.png". Without them it becomes "map_cache_null_null.png", so
            // every such view writes to the same file.
            val initLatitude = paramsMap?.get("initialLatitude")?.toString() ?: "null"
            val initLongitude = paramsMap?.get("initialLongitude")?.toString() ?: "null"

            // 从creationParams中获取缓存目录
            val cacheDirectory = paramsMap?.get("cacheDirectory")?.toString()

            val fileName = "map_cache_${initLatitude}_${initLongitude}.png"

            Log.v("AMapCardView", "cacheDirectory: $cacheDirectory, fileName: $fileName")

            val imageFile = if (cacheDirectory != null) {
                File(cacheDirectory, fileName)
            } else {
                // 无法获取缓存目录时不保存
                null
            }

            // Without a cacheDirectory the method returns silently, and neither success nor
            // failure is sent to Flutter.
            if (imageFile == null) {
                return
            }

            // The result of mkdirs is not checked. If the directory can't be made, the
            // FileOutputStream below throws, and the catch block reports the error.
            imageFile.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }

            // PNG is lossless, so the quality value 100 has no effect, and any existing file of
            // the same name is overwritten.
            FileOutputStream(imageFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }

            // 通知Flutter端快照创建成功
            val resultData = mapOf(
                "viewId" to viewId,
                "filePath" to imageFile.absolutePath,
                "success" to true
            )
            // The success payload carries viewId, the absolute file path and success=true.
            methodChannel.invokeMethod("onMapSnapshotCreated", resultData)
            Log.d("AMapCardView", "✅ 快照创建通知已发送")

        } catch (e: Exception) {
            // The failure payload carries only success=false and the exception message, without
            // viewId.
            Log.e("AMapCardView", "Error saving bitmap to file: ${e.message}", e)
            // 通知Flutter端快照创建失败
            methodChannel.invokeMethod("onMapSnapshotCreated", mapOf(
                "success" to false,
                "error" to e.message
            ))
        }
    }
}
