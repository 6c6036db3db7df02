package amap.card

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * AMapDetailViewFactory - Factory for creating AMapDetailView instances
 *
 * This factory creates new AMapDetailView instances as needed for PlatformViews.
 */
class AMapDetailViewFactory(private val messenger: BinaryMessenger) : 
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * args arrive already decoded by StandardMessageCodec, so creation params come through as Map
     * and List.
     */
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The view needs a Context. A null context throws here instead of failing later.
        val view = AMapDetailView(context!!, viewId, args, messenger)
        Log.v("AMapDetailViewFactory", "create amap detail view with ${viewId}")
        return view
    }
}
