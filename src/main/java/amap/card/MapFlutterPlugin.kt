/*
 * Exposes map features to Flutter: it answers calls on one method channel and registers three
 * native map view factories. Attaching to the engine creates the channel, sets this object as its
 * handler and registers the card, detail and route factories under fixed view-type strings; only
 * the card factory also receives the channel. Calls are routed by method name: location, reverse
 * geocoding, keyword POI search and address geocoding each build a new AMapHelper and hand it the
 * Result, the permission check replies at once, and taxi launches are handled here. Detaching
 * removes the handler and drops the stored references.
 */
package amap.card

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat as ContextColors
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 高德地图 Flutter 插件
 * 主要职责：注册地图 PlatformView 并处理方法通道调用
 */
class MapFlutterPlugin(private val context: Context) : MethodChannel.MethodCallHandler, FlutterPlugin {
    
    companion object {
    }
    
    /**
     * Non-null only between attach and detach; onMethodCall is reached only while this instance is
     * the channel's handler.
     */
    private var channel: MethodChannel? = null
    private var cardViewFactory: MapCardViewFactory? = null
    private var detailViewFactory: AMapDetailViewFactory? = null
    private var routeViewFactory: AmapRouteViewFactory? = null
    private var binding: FlutterPlugin.FlutterPluginBinding? = null
    private val TAG = "MapPlugin"
    
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
        
        // 注册方法通道
        channel = MethodChannel(binding.binaryMessenger, "com.cmcc.pandawander/map")
        // From here on, every call sent on this channel name is dispatched to onMethodCall on this
        // instance.
        channel?.setMethodCallHandler(this)
        
        // 注册地图卡片视图工厂
        cardViewFactory = MapCardViewFactory(binding.binaryMessenger, channel!!)
        // The card factory is the only factory given the plugin's own channel as well as the
        // messenger; the `!!` relies on the assignments just above.
        binding.platformViewRegistry.registerViewFactory(
            "com.cmcc.pandawander/map_card_view",
            cardViewFactory!!
        )
        
        // 注册地图详情视图工厂
        detailViewFactory = AMapDetailViewFactory(binding.binaryMessenger)
        binding.platformViewRegistry.registerViewFactory(
            "com.cmcc.pandawander/map_detail_view",
            detailViewFactory!!
        )
        
        // 注册路线详情视图工厂
        routeViewFactory = AmapRouteViewFactory(binding.binaryMessenger)
        binding.platformViewRegistry.registerViewFactory(
            "com.cmcc.pandawander/map_route_view",
            routeViewFactory!!
        )
    }
    
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is cleared before the fields are nulled so no further call reaches this
        // instance; the registered view factories are left as they are.
        channel?.setMethodCallHandler(null)
        channel = null
        cardViewFactory = null
        detailViewFactory = null
        routeViewFactory = null
        this.binding = null
    }
    
    @SuppressLint("NewApi")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        
        when (call.method) {

            "hasLocationPermission" -> {
                result.success(hasLocationPermission())
            }
            
            "getCurrentLocation" -> {
                // A new helper is built per call and takes the Result, so the reply comes from the
                // helper; only exceptions thrown synchronously here become LOCATION_FAILED.
                try {
                    val amapHelper = AMapHelper(context)
                    amapHelper.setLocationService(true, result)
                } catch (e: Exception) {
                    result.error("LOCATION_FAILED", e.message, null)
                }
            }
            
            "reverseGeocode" -> {
                val latitude = call.argument<Double>("latitude")
                val longitude = call.argument<Double>("longitude")
                // A missing coordType falls back to "gcj02" before being passed to the helper.
                val coordType = call.argument<String>("coordType") ?: "gcj02"

                
                // If either coordinate is missing the call still succeeds with null instead of an
                // error, e.g. latitude 39.9 with no longitude replies null.
                if (latitude != null && longitude != null) {
                    try {
                        val amapHelper = AMapHelper(context)
                        amapHelper.reverseGeocode(latitude, longitude, coordType, result)
                    } catch (e: Exception) {
                        result.error("REVERSE_GEOCODE_FAILED", e.message, null)
                    }
                } else {
                    result.success(null)
                }
            }
            
            "searchAddressByKeyword" -> {
                // Dart keys "keywords" and "pageNum" feed keyword and pageNo; a call carrying only
                // keywords "cafe" searches page 1 with 10 results per page, and a missing keyword
                // becomes an empty string.
                val keyword = call.argument<String>("keywords") ?: ""
                val city = call.argument<String>("city")
                val pageNo = call.argument<Int>("pageNum") ?: 1
                val pageSize = call.argument<Int>("pageSize") ?: 10
                
                try {
                    val amapHelper = AMapHelper(context)
                    amapHelper.searchPoiByKeyword(keyword, city, pageNo, pageSize, result)
                } catch (e: Exception) {
                    result.error("POI_SEARCH_FAILED", e.message, null)
                }
            }
            
            "geocodeAddress" -> {
                // 地址转坐标（正向搜索）
                val address = call.argument<String>("address") ?: ""
                
                // A missing address is passed on as an empty string rather than rejected here.
                try {
                    val amapHelper = AMapHelper(context)
                    amapHelper.geocodeAddress(address, result)
                } catch (e: Exception) {
                    result.error("GEOCODE_FAILED", e.message, null)
                }
            }
            
            "launchTaxiApp" -> {
                // Missing arguments default to an empty string or 0.0 instead of failing, so
                // launchTaxiApp always receives non-null values.
                val packageName = call.argument<String>("packageName") ?: ""
                val latitude = call.argument<Double>("latitude") ?: 0.0
                val longitude = call.argument<Double>("longitude") ?: 0.0
                val destinationName = call.argument<String>("destinationName") ?: ""
                
                launchTaxiApp(packageName, latitude, longitude, destinationName, result)
            }
            
            else -> result.notImplemented()
        }
    }
    
    /**
     * 检查定位权限
     */
    @Suppress("DEPRECATION")
    private fun hasLocationPermission(): Boolean {
        val fine = @Suppress("DEPRECATION")
            ContextColors.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        val coarse = @Suppress("DEPRECATION")
            ContextColors.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            )
        // Either permission is enough: fine denied but coarse granted still returns true.
        return fine == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                coarse == android.content.pm.PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * 启动网约车应用并复制目的地名称到剪贴板
     * 根据包名启动应用首页，不自动填充目的地和起点（需要用户手动粘贴）
     */
    private fun launchTaxiApp(
        packageName: String,
        latitude: Double,
        longitude: Double,
        destinationName: String,
        result: MethodChannel.Result
    ) {
        // Every path replies with success and a map holding "type" ("store", "launch" or "error")
        // and "success"; exceptions are turned into the error map, so Dart never receives an error
        // result from this method.
        try {
            val packageManager = context.packageManager
            
            // 1. 检查应用是否已安装
            val isInstalled = try {
                // getPackageInfo throws NameNotFoundException for a package the manager cannot
                // see, which is treated as not installed.
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            
            if (!isInstalled) {
                Log.d(TAG, "应用未安装: $packageName，跳转到Google Play Store")
                // "success" here reports only whether a store or browser activity could be
                // started.
                val storeOpened = openStore(packageName)
                result.success(mapOf("type" to "store", "success" to storeOpened))
                return
            }
            
            // 2. 获取应用的启动意图（包名对应的应用首页）
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            
            // getLaunchIntentForPackage yields null when the package has no launcher entry;
            // otherwise the destination is copied before the activity starts, so the text is
            // already on the clipboard when the app opens.
            if (launchIntent != null) {
                // 3. 设置意图标志：在新任务中启动
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                
                // 4. 将目的地名称复制到系统剪贴板
                copyToClipboard(destinationName)
                
                // 5. 启动应用
                context.startActivity(launchIntent)
                Log.d(TAG, "成功启动应用: $packageName，目的地已复制到剪贴板: $destinationName")
                
                result.success(mapOf("type" to "launch", "success" to true))
            } else {
                Log.e(TAG, "无法获取启动意图: $packageName")
                result.success(mapOf("type" to "error", "success" to false))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "启动应用失败: ${e.message}", e)
            result.success(mapOf("type" to "error", "success" to false))
        }
    }
    
    /**
     * 复制文本到系统剪贴板
     */
    private fun copyToClipboard(text: String) {
        // Failures are logged and swallowed so a clipboard problem never stops the launch that
        // follows.
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "destination" is only the clip's label; the pasted content is text.
            val clip = ClipData.newPlainText("destination", text)
            clipboard.setPrimaryClip(clip)
            Log.d(TAG, "文本已复制到剪贴板: $text")
        } catch (e: Exception) {
            Log.e(TAG, "复制到剪贴板失败: ${e.message}", e)
        }
    }
    
    /**
     * 打开Google Play Store
     */
    private fun openStore(packageName: String): Boolean {
        // Tries the market: scheme first, then the https store page, and returns false when
        // neither resolves or startActivity throws.
        return try {
            // 先尝试使用市场意图打开
            val marketIntent = Intent(Intent.ACTION_VIEW, 
                Uri.parse("market://details?id=$packageName")).apply {
                // NEW_TASK is required because the stored context may not be an Activity, and
                // starting an activity from a non-Activity context needs it.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            // resolveActivity returns null when no installed app handles the intent, which selects
            // the browser fallback below.
            val packageManager = context.packageManager
            
            // 检查是否有应用可以处理该意图
            if (marketIntent.resolveActivity(packageManager) != null) {
                context.startActivity(marketIntent)
                Log.d(TAG, "打开Google Play Store应用: $packageName")
                true
            } else {
                // 如果没有应用可以处理，使用浏览器打开
                val webIntent = Intent(Intent.ACTION_VIEW, 
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                
                // The browser page is the last option; without a handler nothing is started and
                // false is returned.
                if (webIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(webIntent)
                    Log.d(TAG, "在浏览器中打开Google Play Store: $packageName")
                    true
                } else {
                    Log.e(TAG, "无法打开Google Play Store，没有可用的应用")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "打开Google Play Store失败: ${e.message}", e)
            false
        }
    }
}
