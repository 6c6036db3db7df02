/*
 * Answers Flutter method calls for device location, forward and reverse geocoding, and keyword
 * place search, using the AMap SDK and the Android LocationManager, and each public entry replies
 * through the MethodChannel.Result it is given. With fine permission, setLocationService runs a
 * single-shot AMapLocationClient and replies with a map tagged gcj02. With only coarse permission
 * it switches to system providers, takes a recent cached fix or a fresh one, reverse-geocodes it
 * as GPS coordinates and replies with a map tagged wgs84. On the coarse and reverse-geocode paths,
 * a shared AtomicBoolean lets only the first of the callback, the 8-second timeout or the
 * exception handler reply. Each new request overwrites the matching SDK field below, so the fields
 * hold only the latest instance.
 */
package amap.card

import androidx.core.content.ContextCompat as ContextColors
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 高德地图定位、地理编码与POI搜索
 * */
class AMapHelper(private val context: Context) {

    /**
     * Kept between calls so that a later setLocationService(false) can destroy the client created
     * by the enabling call; an enable call replaces it.
     */
    private var locationClient: AMapLocationClient? = null
    /**
     * Shared by reverseGeocodeLocation, reverseGeocode and geocodeAddress, and each of them
     * assigns a fresh instance, so overlapping calls replace this reference while each listener
     * stays bound to its own result.
     */
    private var geocodeSearch: GeocodeSearch? = null
    /**
     * Reassigned on every city-scoped keyword search; the listener attached to each instance
     * carries its own result and page.
     */
    private var poiSearch: PoiSearch? = null
    /**
     * Reassigned on every input-tip search, including the fallback from searchPoiByKeyword when no
     * city is given.
     */
    private var inputtips: Inputtips? = null

    /** 检查是否有粗略位置权限 */
    private fun hasCoarseLocationPermission(): Boolean {
        // True only when ACCESS_COARSE_LOCATION is granted right now; setLocationService combines
        // this with the fine check to pick the system-location path.
        return ContextColors.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /** 检查是否有精确位置权限 */
    private fun hasFineLocationPermission(): Boolean {
        // True only when ACCESS_FINE_LOCATION is granted; when it is, setLocationService uses the
        // AMap client even if coarse is also granted.
        return ContextColors.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Probes a provider by name and turns any exception from isProviderEnabled into false, so
     * chooseProvider can test providers without its own try blocks.
     */
    private fun isProviderAvailable(
            locationManager: LocationManager,
            provider: String
    ): Boolean {
        return try {
            locationManager.isProviderEnabled(provider)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the newest cached fix among the fused provider (API 31 and above) and the network
     * provider; the GPS provider is never asked. Example: fused fix at time 1000 and network fix
     * at time 1500 gives the network fix; with nothing cached it returns null.
     */
    @SuppressLint("MissingPermission")
    private fun getBestLastKnownLocation(locationManager: LocationManager): Location? {
        var bestLocation: Location? = null
        // LocationManager.FUSED_PROVIDER exists only from Android S, so older devices query the
        // network provider alone.
        val providers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else
            listOf(LocationManager.NETWORK_PROVIDER)

        // A provider that throws is skipped, so one failing provider does not discard a fix from
        // the other.
        for (p in providers) {
            try {
                val l = locationManager.getLastKnownLocation(p)
                if (l != null && (bestLocation == null || l.time > bestLocation!!.time)) {
                    bestLocation = l
                }
            } catch (_: Exception) {
                // 忽略不可用 Provider
            }
        }
        return bestLocation
    }

    /**
     * Picks the provider for a live request in the order fused, then network; null tells
     * locateWithSystemLocation that only a cached fix can be used.
     */
    private fun chooseProvider(locationManager: LocationManager): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                isProviderAvailable(locationManager, LocationManager.FUSED_PROVIDER)
        ) {
            return LocationManager.FUSED_PROVIDER
        }
        if (isProviderAvailable(locationManager, LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER
        }
        return null
    }

    /**
     * Builds the reply for the system-location path with the same keys as the AMap reply in
     * handleAMapLocation, so Dart reads one shape; title is always null and coordType is fixed to
     * wgs84.
     */
    private fun buildWgs84Map(
            location: Location,
            address: String?,
            city: String?,
            province: String?,
            citycode: String?,
            adcode: String?
    ): Map<String, Any?> {
        return mapOf(
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "address" to address,
                "city" to city,
                "province" to province,
                "title" to null,
                "citycode" to citycode,
                "adcode" to adcode,
                "coordType" to "wgs84"
        )
    }

    /** 根据WGS84坐标进行逆地理编码获取城市名 */
    private fun reverseGeocodeLocation(result: MethodChannel.Result, location: Location) {
        // Reverse-geocodes a system fix so the reply carries a city; any failure or delay still
        // succeeds, with coordinates only.
        Log.i("AMapHelper", "大致位置经纬度: ${location.latitude}, ${location.longitude}")
        // Shared by the timeout, the SDK callback and the catch block, so that only the first of
        // them calls result.success.
        val replied = AtomicBoolean(false)
        // Main-looper handler: the query setup, the timeout and the removeCallbacks calls all go
        // through this same handler.
        val handler = Handler(Looper.getMainLooper())
        // Fallback after 8 seconds: replies with the bare coordinates and null address fields
        // instead of an error.
        val timeoutRunnable =
                Runnable {
                    if (replied.compareAndSet(false, true)) {
                        Log.w("AMapHelper", "大致位置逆地理超时，仅返回经纬度")
                        result.success(buildWgs84Map(location, null, null, null, null, null))
                    }
                }
        // Query setup is posted to the main thread, whichever thread called this method.
        handler.post {
            try {
                geocodeSearch = GeocodeSearch(context)
                geocodeSearch?.setOnGeocodeSearchListener(
                        object : GeocodeSearch.OnGeocodeSearchListener {
                            override fun onGeocodeSearched(
                                    geocodeResult: GeocodeResult?,
                                    rCode: Int
                            ) {}

                            override fun onRegeocodeSearched(
                                    regeocodeResult: RegeocodeResult?,
                                    rCode: Int
                            ) {
                                // Cancels the pending timeout; if it already fired, the
                                // compareAndSet checks below stop a second reply.
                                handler.removeCallbacks(timeoutRunnable)
                                val ra = regeocodeResult?.regeocodeAddress
                                if (rCode == 1000 && ra != null) {
                                    val city =
                                            (ra.city?.takeIf { it.isNotBlank() } ?: ra.province)
                                    Log.i(
                                            "AMapHelper",
                                            "大致位置逆地理: city=$city province=${ra.province}"
                                    )
                                    if (replied.compareAndSet(false, true)) {
                                        result.success(
                                                buildWgs84Map(
                                                        location,
                                                        ra.formatAddress,
                                                        city,
                                                        ra.province,
                                                        ra.cityCode,
                                                        ra.adCode
                                                )
                                        )
                                    }
                                } else {
                                    // A failed lookup is still reported as success, with
                                    // coordinates only, so the caller always gets a position when
                                    // one was found.
                                    Log.w("AMapHelper", "大致位置逆地理失败: $rCode")
                                    if (replied.compareAndSet(false, true)) {
                                        result.success(
                                                buildWgs84Map(
                                                        location,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null
                                                )
                                        )
                                    }
                                }
                            }
                        }
                )
                // The timeout is armed after the listener is attached and before the query starts,
                // so a callback that never comes is still covered.
                handler.postDelayed(timeoutRunnable, 8000)
                // Queries within a 1000-metre radius, with GeocodeSearch.GPS marking the point as
                // raw device coordinates rather than AMap coordinates.
                geocodeSearch?.getFromLocationAsyn(
                        RegeocodeQuery(
                                LatLonPoint(location.latitude, location.longitude),
                                1000f,
                                GeocodeSearch.GPS
                        )
                )
            } catch (e: Exception) {
                // If building or starting the query throws, the timeout is cancelled and the
                // caller still gets the coordinates-only success.
                handler.removeCallbacks(timeoutRunnable)
                Log.e("AMapHelper", "大致位置逆地理异常: ${e.message}", e)
                if (replied.compareAndSet(false, true)) {
                    result.success(buildWgs84Map(location, null, null, null, null, null))
                }
            }
        }
    }

    /** 使用系统定位（粗略权限） */
    @SuppressLint("MissingPermission")
    fun locateWithSystemLocation(result: MethodChannel.Result) {
        // Coarse-permission locator: use a cached fix if it is under two minutes old, otherwise
        // request one live fix with an 8-second timeout, falling back to the cached fix, and hand
        // the fix on to reverseGeocodeLocation.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Read before choosing a provider, so it can serve both as a shortcut and as the fallback
        // for timeout or failure.
        val lastKnown = getBestLastKnownLocation(locationManager)
        val provider = chooseProvider(locationManager)
        // With no usable provider, a cached fix of any age is used; only when there is no cache
        // does the call fail with LOCATION_FAILED.
        if (provider == null) {
            if (lastKnown != null) {
                reverseGeocodeLocation(result, lastKnown)
            } else {
                result.error("LOCATION_FAILED", "coarse location provider unavailable", null)
            }
            return
        }
        // One flag shared by the listener, the timeout and the catch block, so only one of them
        // goes on to reply.
        val replied = AtomicBoolean(false)
        // The listener gets the helper so it can call the private reverseGeocodeLocation once a
        // fix arrives.
        val listener = CoarseLocationListener(locationManager, replied, this@AMapHelper, result)
        try {
            // A cached fix counts as recent when it is under 120_000 ms old. Example: a fix 90 s
            // old is reused with no live request; one 150 s old triggers a request and is kept
            // only as the timeout fallback.
            val recent =
                    lastKnown != null && (System.currentTimeMillis() - lastKnown.time) < 120_000
            // The repeated null test lets Kotlin smart-cast lastKnown to non-null for the call
            // below.
            if (recent && lastKnown != null) {
                reverseGeocodeLocation(result, lastKnown)
                return
            }
            // minTime 0 and minDistance 0 ask for the first available fix; the listener removes
            // itself after that fix, and callbacks arrive on the main looper.
            locationManager.requestLocationUpdates(
                    provider,
                    0L,
                    0f,
                    listener,
                    Looper.getMainLooper()
            )
            // This timeout is not cancelled when a fix arrives; the replied flag turns it into
            // just a removeUpdates call in that case.
            Handler(Looper.getMainLooper())
                    .postDelayed(
                            {
                                onCoarseLocationTimeout(locationManager, listener, replied, lastKnown, result)
                            },
                            8000
                    )
        } catch (e: Exception) {
            // Covers failures such as a SecurityException from requestLocationUpdates.
            Log.e("AMapHelper", "大致位置定位失败: ${e.message}", e)
            try {
                // The listener is detached first, with its own errors ignored, so a failed request
                // leaves no listener registered.
                locationManager.removeUpdates(listener)
            } catch (_: Exception) {}
            // The catch replies only if no other path has replied, using the cached fix when there
            // is one.
            if (replied.compareAndSet(false, true)) {
                if (lastKnown != null) {
                    reverseGeocodeLocation(result, lastKnown)
                } else {
                    result.error("LOCATION_FAILED", e.message, null)
                }
            }
        }
    }

    /** 大致位置定位超时：停止监听，有最近位置则逆地理，否则返回失败 */
    private fun onCoarseLocationTimeout(
        locationManager: LocationManager,
        listener: CoarseLocationListener,
        replied: AtomicBoolean,
        lastKnown: Location?,
        result: MethodChannel.Result
    ) {
        // The listener is removed before the replied check, so it is detached even when a fix was
        // already delivered.
        locationManager.removeUpdates(listener)
        // Returns early if the listener or the catch block has already replied.
        if (!replied.compareAndSet(false, true)) return
        if (lastKnown != null) {
            reverseGeocodeLocation(result, lastKnown)
        } else {
            result.error("LOCATION_FAILED", "coarse location timeout", null)
        }
    }

    /** 根据坐标进行逆地理编码（coordType 为 wgs84 时按GPS坐标处理） */
    fun reverseGeocode(
            latitude: Double,
            longitude: Double,
            coordType: String,
            result: MethodChannel.Result
    ) {
        // Only the exact string "wgs84" selects GPS coordinates; any other value, for example
        // "gcj02" or "", is treated as AMap coordinates.
        val geoType = if (coordType == "wgs84") GeocodeSearch.GPS else GeocodeSearch.AMAP
        // Guards the single reply shared by the timeout, the SDK callback and the catch block.
        val replied = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        val timeout =
                Runnable {
                    if (replied.compareAndSet(false, true)) {
                        Log.w("AMapHelper", "逆地理超时")
                        // A timeout replies success(null) rather than an error, so Dart sees a
                        // missing address, not a failure.
                        result.success(null)
                    }
                }
        // Mirrors reverseGeocodeLocation, but the reply holds only address fields, with no
        // coordinates.
        handler.post {
            try {
                geocodeSearch = GeocodeSearch(context)
                geocodeSearch?.setOnGeocodeSearchListener(
                        object : GeocodeSearch.OnGeocodeSearchListener {
                            override fun onGeocodeSearched(
                                    geocodeResult: GeocodeResult?,
                                    rCode: Int
                            ) {}

                            override fun onRegeocodeSearched(
                                    regeocodeResult: RegeocodeResult?,
                                    rCode: Int
                            ) {
                                handler.removeCallbacks(timeout)
                                val ra = regeocodeResult?.regeocodeAddress
                                // The code treats rCode 1000 together with a non-null address as
                                // success; anything else replies null.
                                if (rCode == 1000 && ra != null) {
                                    if (replied.compareAndSet(false, true)) {
                                        // Same fallback as the system path: a blank or null city
                                        // becomes the province.
                                        val city =
                                                (ra.city?.takeIf { it.isNotBlank() } ?: ra.province)
                                        result.success(
                                                mapOf(
                                                        "address" to ra.formatAddress,
                                                        "city" to city,
                                                        "province" to ra.province,
                                                        "citycode" to ra.cityCode,
                                                        "adcode" to ra.adCode
                                                )
                                        )
                                    }
                                } else {
                                    if (replied.compareAndSet(false, true)) {
                                        Log.w("AMapHelper", "逆地理失败: $rCode")
                                        // A failure code is logged and answered with null, never
                                        // with result.error.
                                        result.success(null)
                                    }
                                }
                            }
                        }
                )
                // Armed before the asynchronous query so that a missing callback still gets an
                // answer after 8 seconds.
                handler.postDelayed(timeout, 8000)
                geocodeSearch?.getFromLocationAsyn(
                        RegeocodeQuery(
                                LatLonPoint(latitude, longitude),
                                1000f,
                                geoType
                        )
                )
            } catch (e: Exception) {
                // An exception during setup cancels the timeout and replies null once.
                handler.removeCallbacks(timeout)
                Log.e("AMapHelper", "逆地理异常: ${e.message}", e)
                if (replied.compareAndSet(false, true)) {
                    result.success(null)
                }
            }
        }
    }

    /** 设置定位服务的生命周期 */
    fun setLocationService(enabled: Boolean, result: MethodChannel.Result) {
        // enabled=true starts a one-shot locate that replies with a location map; enabled=false
        // tears down the client and replies null.
        if (enabled) {
            // Only the coarse-without-fine case uses system location. Fine permission, or neither
            // permission, goes on to the AMap client.
            if (!hasFineLocationPermission() && hasCoarseLocationPermission()) {
                Log.i("AMapHelper", "仅大致位置，使用系统定位并用坐标逆地理获取城市")
                locateWithSystemLocation(result)
                return
            }
            Log.i("AMapHelper", "aMapLocation：开启定位服务")
            // 创建client
            try {
                // A new client is created on every enable, after the previous one is destroyed.
                // If construction throws, the call fails with LOCATION_FAILED.
                locationClient?.onDestroy()
                // Construction can throw, and the catch below reports that as LOCATION_FAILED.
                locationClient = AMapLocationClient(context)
            } catch (e: Exception) {
                // Returns right after replying, so no listener or option is set on a client that
                // failed to build.
                e.printStackTrace()
                result.error("LOCATION_FAILED", e.message, null)
                return
            }
            // 监听回调
            val locationListener = AMapLocationListener { location ->
                handleAMapLocation(result, location)
            }
            // 注册监听
            locationClient?.setLocationListener(locationListener)
            // 创建定位参数并赋值
            val option =
                    AMapLocationClientOption()
                            .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                            .setNeedAddress(true)
                            .setOnceLocation(true)
                            .setMockEnable(false)
            // 设置定位参数
            locationClient?.setLocationOption(option)
            // 开启定位事件
            locationClient?.startLocation()
        } else {
            // 先结束当前定位
            locationClient?.let {
                // Disabling destroys the client and then replies to result.
                it.onDestroy()
                // Logged only when a client existed.
                Log.i("AMapHelper", "aMapLocation：关闭定位服务")
            }
            // The field is cleared even when it was already null, so the next enable starts fresh.
            locationClient = null
            // Disabling always replies success(null), whether or not a client was running.
            result.success(null)
        }
    }

    /**
     * 地理编码
     *
     * @param address 根据地址获取坐标信息
     */
    fun geocodeAddress(address: String, result: MethodChannel.Result) {
        // Forward geocoding; the reply comes later from GeocodeListener as a list of coordinate
        // maps, or as an error.
        Log.i("AMapHelper", "开始地理编码: $address")

        try {
            // A fresh GeocodeSearch per call, with a listener bound to this call's result.
            geocodeSearch = GeocodeSearch(context)
            geocodeSearch?.setOnGeocodeSearchListener(GeocodeListener(result))

            // 使用全国搜索
            val geocodeQuery = GeocodeQuery(address, "")
            // The empty city string passed to GeocodeQuery leaves the search open to every city.
            geocodeSearch?.getFromLocationNameAsyn(geocodeQuery)
        } catch (e: Exception) {
            Log.e("AMapHelper", "地理编码异常: ${e.message}", e)
            // Only setup exceptions come here; lookup failures are reported by GeocodeListener.
            result.error("GEOCODE_EXCEPTION", "地理编码异常: ${e.message}", null)
        }
    }

    /**
     * 根据关键字搜索POI
     *
     * @param keywords 搜索关键字
     * @param city 城市名称（为空时改走输入提示）
     * @param page 当前页码（从1开始）
     * @param pageSize 每页条数
     */
    fun searchPoiByKeyword(
            keywords: String,
            city: String?,
            page: Int,
            pageSize: Int,
            result: MethodChannel.Result
    ) {
        // Trimming means a null or whitespace-only city becomes "" and takes the input-tip path.
        // Page is raised to at least 1 and pageSize clamped to 1..25. Example: page 0 and pageSize
        // 50 give 1 and 25.
        val safeCity = city?.trim().orEmpty()
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceIn(1, 25)

        Log.i("AMapHelper", "开始POI关键词搜索: $keywords, city: $safeCity, page: $safePage")

        //  1. 无 city → 走输入提示
        if (safeCity.isEmpty()) {
            // Input tips ignore page and pageSize and always reply hasMore=false.
            searchInputTips(keywords, result)
            return
        }

        //  2. 有 city → 走 PoiSearch（精准）
        try {
            // An empty type string leaves the category open, so only the keywords and the city
            // restrict the results.
            val query = PoiSearch.Query(keywords, "", safeCity)
            query.pageSize = safePageSize
            query.pageNum = safePage

            poiSearch = PoiSearch(context, query)
            // The listener gets safePage as a fallback for when the SDK result carries no query.
            poiSearch?.setOnPoiSearchListener(PoiSearchListener(result, safePage))
            poiSearch?.searchPOIAsyn()
        } catch (e: Exception) {
            Log.e("AMapHelper", "POI关键词搜索异常: ${e.message}", e)
            result.error("POI_SEARCH_EXCEPTION", "POI关键词搜索异常: ${e.message}", null)
        }
    }

    /**
     * Searches input tips with no city limit (empty city, cityLimit false) and replies once with
     * {items, hasMore=false}; this is also the no-city branch of searchPoiByKeyword.
     */
    fun searchInputTips(keyword: String, result: MethodChannel.Result) {
        Log.i("AMapHelper", "无城市，改走输入提示: $keyword")

        try {
            val query = InputtipsQuery(keyword, "")
            query.setCityLimit(false)

            inputtips = Inputtips(context, query)
            inputtips?.setInputtipsListener { tips, rCode ->
                if (rCode != 1000) {
                    Log.e("AMapHelper", "输入提示搜索失败，错误码: $rCode")
                    result.error("POI_SEARCH_FAILED", "POI关键词搜索失败，错误码: $rCode", null)
                    return@setInputtipsListener
                }

                // A null tip list becomes an empty list through orEmpty. Tips with no point, or
                // with a point at exactly 0.0, 0.0, are dropped.
                val pois = tips?.mapNotNull { tip ->
                    val point = tip.point ?: return@mapNotNull null

                    // 丢掉无法定位的结果
                    if (point.latitude == 0.0 && point.longitude == 0.0) {
                        return@mapNotNull null
                    }

                    // Same keys as a PoiSearchListener item, but city comes from the district, and
                    // citycode and province are always empty strings.
                    mapOf(
                        "latitude" to point.latitude,
                        "longitude" to point.longitude,
                        "address" to (tip.address ?: ""),
                        "city" to (tip.district ?: ""),
                        "citycode" to "",
                        "adcode" to (tip.adcode ?: ""),
                        "title" to (tip.name ?: ""),
                        "province" to "",
                        "pName" to (tip.name ?: ""),
                        "pType" to (tip.typeCode ?: ""),
                        "pId" to (tip.poiID ?: "")
                    )
                }.orEmpty()

                // The count is the size after filtering, so it can be smaller than the number of
                // tips returned.
                Log.d("AMapHelper", "输入提示搜索成功，找到 ${pois.size} 条结果")
                result.success(
                    mapOf(
                        "items" to pois,
                        "hasMore" to false
                    )
                )
            }

            inputtips?.requestInputtipsAsyn()
        } catch (e: Exception) {
            Log.e("AMapHelper", "输入提示搜索异常: ${e.message}", e)
            result.error("POI_SEARCH_EXCEPTION", "POI关键词搜索异常: ${e.message}", null)
        }
    }

    /** 处理高德定位回调结果 */
    private fun handleAMapLocation(result: MethodChannel.Result, amapLocation: AMapLocation) {
        // 定位回调并定位错误点判断
        if (amapLocation.errorCode == 0) {
            // errorCode 0 is the success branch; any other code replies LOCATION_FAILED with the
            // SDK's error text.
            Log.d("AMapHelper", "定位成功！")
            // 可在其中解析 amapLocation 获取相应内容。
            val latitude = amapLocation.latitude // 获取纬度
            val longitude = amapLocation.longitude // 获取经度
            val accuracy = amapLocation.accuracy // 获取精度信息
            val locationType = amapLocation.locationType // 获取定位类型
            val speed = amapLocation.speed // 获取速度
            val bearing = amapLocation.bearing // 获取方位角

            val address = amapLocation.address // 获取地址信息
            val country = amapLocation.country // 获取国家
            val province = amapLocation.province // 获取省信息
            val city = amapLocation.city // 获取城市信息
            val district = amapLocation.district // 获取城区信息
            val street = amapLocation.street // 获取街道信息
            val streetNum = amapLocation.streetNum // 获取街道门牌号信息
            val cityCode = amapLocation.cityCode // 获取城市编码
            val adCode = amapLocation.adCode // 获取地区编码
            val poiName = amapLocation.poiName // 获取POI信息
            val aoiName = amapLocation.aoiName // 获取AOI信息
            Log.v("AMapHelper", "latitude $latitude, longitude $longitude address ${address}")

            // 停止定位
            locationClient?.stopLocation()

            // The location is stopped before replying, and the reply is tagged gcj02 so that Dart
            // can tell it from the wgs84 system-location reply.
            result.success(
                    mapOf(
                            "latitude" to latitude,
                            "longitude" to longitude,
                            "address" to address,
                            "city" to city,
                            "province" to province,
                            "title" to poiName,
                            "citycode" to cityCode,
                            "adcode" to adCode,
                            "coordType" to "gcj02"
                    )
            )
        } else {
            val errCode = amapLocation.errorCode // 获取错误码
            val errInfo = amapLocation.errorInfo // 获取错误信息
            Log.e("AMapHelper", "定位失败！错误码: $errCode, 错误信息: $errInfo")
            // errInfo is passed through as the error message and may itself be null.
            result.error("LOCATION_FAILED", errInfo, null)
        }
    }

    /**
     * Forward-geocode listener: rCode 1000 with results replies a list of {latitude, longitude,
     * address, city} maps. An empty list gives GEOCODE_EMPTY; any other code gives GEOCODE_FAILED.
     */
    private class GeocodeListener(private val result: MethodChannel.Result) :
            GeocodeSearch.OnGeocodeSearchListener {

        override fun onGeocodeSearched(geocodeResult: GeocodeResult?, rCode: Int) {
            if (rCode == 1000 && geocodeResult != null) {
                val addressList = geocodeResult.geocodeAddressList
                if (addressList != null && addressList.isNotEmpty()) {
                    Log.d("AMapHelper", "地理编码成功，找到 ${addressList.size} 个地址结果")

                    // Built from every geocoded address in SDK order; a null formatted address or
                    // city becomes "".
                    val addressListResult = ArrayList<Map<String, Any>>()
                    for (address in addressList) {
                        val latLonPoint = address.latLonPoint
                        val map =
                                mapOf(
                                        "latitude" to latLonPoint.latitude,
                                        "longitude" to latLonPoint.longitude,
                                        "address" to (address.formatAddress ?: ""),
                                        "city" to (address.city ?: "")
                                )
                        addressListResult.add(map)
                    }

                    // Replies with a plain list, unlike the POI replies, which wrap their items
                    // with a hasMore flag.
                    result.success(addressListResult)
                } else {
                    Log.e("AMapHelper", "地理编码结果为空")
                    result.error("GEOCODE_EMPTY", "未找到该地址的坐标信息", null)
                }
            } else {
                Log.e("AMapHelper", "地理编码失败，错误码: $rCode")
                result.error("GEOCODE_FAILED", "地理编码失败，错误码: $rCode", null)
            }
        }

        /**
         * Left empty because this listener is attached only for forward geocoding.
         */
        override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, rCode: Int) {
        }
    }

    /**
     * Keyword-search listener that turns PoiResult into {items, hasMore}; pageNum is the page that
     * was requested, used when the result has no query.
     */
    private class PoiSearchListener(
        private val result: MethodChannel.Result,
        private val pageNum: Int
    ) : PoiSearch.OnPoiSearchListener {

        /**
         * rCode 1000 with a result is success; an empty list is still success, and any other code
         * becomes POI_SEARCH_FAILED.
         */
        override fun onPoiSearched(poiResult: PoiResult?, rCode: Int) {
            if (rCode == 1000 && poiResult != null) {
                val poiItems = poiResult.pois

                if (poiItems != null && poiItems.isNotEmpty()) {
                    // 构建返回结果列表
                    val listResult = poiItems.mapNotNull { poi ->
                        val point = poi.latLonPoint ?: return@mapNotNull null
                        // Items without coordinates are skipped. City falls back to the area name
                        // and then to "", and pName repeats the title.
                        mapOf(
                            "latitude" to point.latitude,
                            "longitude" to point.longitude,
                            "address" to (poi.snippet ?: ""),
                            "city" to (poi.cityName ?: poi.adName ?: ""),
                            "citycode" to (poi.cityCode ?: ""),
                            "adcode" to (poi.adCode ?: ""),
                            "title" to (poi.title ?: ""),
                            "province" to (poi.provinceName ?: ""),
                            "pName" to (poi.title ?: ""),
                            "pType" to (poi.typeCode ?: ""),
                            "pId" to (poi.poiId ?: "")
                        )
                    }

                    // Prefers the page recorded on the result's query, falling back to the
                    // requested page.
                    val currentPage = poiResult.query?.pageNum ?: pageNum
                    val totalPages = poiResult.pageCount
                    // Example: pageCount 3 with page 2 gives hasMore true, and page 3 gives false;
                    // a pageCount of 0 always gives false.
                    val hasMore = totalPages > 0 && currentPage < totalPages

                    result.success(
                        mapOf(
                            "items" to listResult,
                            "hasMore" to hasMore
                        )
                    )
                } else {
                    // No matches is replied as an empty page rather than an error.
                    Log.d("AMapHelper", "POI关键词搜索结果为空")
                    result.success(
                        mapOf(
                            "items" to emptyList<Map<String, Any>>(),
                            "hasMore" to false
                        )
                    )
                }
            } else {
                Log.e("AMapHelper", "POI关键词搜索失败，错误码: $rCode")
                result.error("POI_SEARCH_FAILED", "POI关键词搜索失败，错误码: $rCode", null)
            }
        }

        /**
         * The single-item callback does nothing; only keyword search results are handled.
         */
        override fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int) {
        }
    }

    /** 大致位置监听器（使用系统定位，返回WGS84坐标） */
    private class CoarseLocationListener(
        private val locationManager: LocationManager,
        private val replied: AtomicBoolean,
        private val helper: AMapHelper,
        private val result: MethodChannel.Result
    ) : LocationListener {
        /**
         * Detaches itself on the first fix so that later fixes are ignored. The shared flag keeps
         * it from replying after the timeout or the catch block has already done so.
         */
        override fun onLocationChanged(location: Location) {
            locationManager.removeUpdates(this)
            if (replied.compareAndSet(false, true)) {
                helper.reverseGeocodeLocation(result, location)
            }
        }

        /**
         * Status changes are ignored; the 8-second timeout in locateWithSystemLocation covers a
         * provider that never delivers.
         */
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        /**
         * Nothing happens on enable; a fix, if any, arrives through onLocationChanged.
         */
        override fun onProviderEnabled(provider: String) {}

        /**
         * Disabling is not acted on here either; the pending timeout replies with the cached fix
         * or LOCATION_FAILED.
         */
        override fun onProviderDisabled(provider: String) {
        }
    }

}
