package com.news.graytv

import android.content.res.Configuration
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The Flutter host activity: adds the video plugin, registers the player's platform view and
 * forwards picture-in-picture changes to the plugin.
 */
class MainActivity : FlutterActivity() {
    private val pipPlugin = PipPlugin()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(pipPlugin)
        flutterEngine.platformViewsController.registry.registerViewFactory(VIEW_TYPE, VideoPlayerViewFactory())
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pipPlugin.onPipModeChanged(isInPictureInPictureMode)
    }

    companion object {
        /** The platform view type the Dart side creates the player view with. */
        const val VIEW_TYPE = "native_video_player"
    }
}
