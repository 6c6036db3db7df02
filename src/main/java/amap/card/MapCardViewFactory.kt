package amap.card

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MapCardViewFactory(
    private val messenger: BinaryMessenger,
    private val methodChannel: MethodChannel,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Each created view is kept under its platform view id until it is disposed; a repeated id
     * replaces the earlier entry.
     */
    private val views = mutableMapOf<Int, MapCardView>()

    override fun create(context: Context?, id: Int, args: Any?): PlatformView {
        // args arrive decoded by StandardMessageCodec and become creationParams. A null context
        // throws here.
        val view = MapCardView(context!!, messenger, id, args, methodChannel)
        Log.v("AMapCardViewFactory", "create amap view with $id")
        views[id] = view
        return object : PlatformView by view {
            override fun dispose() {
                if (views[id] === view) views.remove(id)
                view.dispose()
            }
        }
    }
}
