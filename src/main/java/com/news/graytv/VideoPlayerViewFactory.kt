/*
 * Creates a VideoPlayerPlatformView for each Flutter platform view request, taking its player id
 * from the creation params.
 */
package com.news.graytv

import android.content.Context

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

@Instrumented
class VideoPlayerViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as? Map<*, *>
        // With no params or a non-string "playerId", viewId 3 gives "player_3".
        val playerId = creationParams?.get("playerId") as? String ?: "player_$viewId"

        LogInstrumentation.d("VideoPlayerViewFactory", "Creating platform view for playerId: $playerId")

        // A null context throws here.
        return VideoPlayerPlatformView(context!!, playerId)
    }
}
