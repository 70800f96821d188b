// Stand-in for the Flutter engine's platform views (io.flutter.plugin.platform): only the members
// this app calls, plus what the stand-in host uses to create a view the way Dart asks for one.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    private var nextViewId = 0

    /** False when the type already has a factory. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /** What the engine does when Dart shows a platform view of [viewTypeId]; null for an unknown type. */
    fun createView(viewTypeId: String, context: Context, args: Any?): PlatformView? =
        factories[viewTypeId]?.create(context, nextViewId++, args)
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
