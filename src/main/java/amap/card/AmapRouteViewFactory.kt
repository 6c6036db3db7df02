/*
 * Creates the native route view whenever Flutter embeds this view type, passing along the view id,
 * the creation arguments decoded by the standard codec, and the shared messenger.
 */
package amap.card

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 路线规划视图工厂
 */
class AmapRouteViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The non-null assertion throws if the platform passes a null context.
        val route = AMapRouteView(context!!, viewId, args, messenger)
        Log.v("AMapRouteViewFactory", "create amap route view with $viewId")
        return route
    }
}
