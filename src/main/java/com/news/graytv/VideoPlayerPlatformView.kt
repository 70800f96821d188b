/*
 * Exposes an existing player's container view to Flutter as a platform view keyed by playerId. The
 * constructor looks the player up once in the manager's players map through
 * FullScreenManager.executeForResult and keeps its container. That container is null when no
 * player is registered under the id. getView returns the container, or when it is null repeats the
 * lookup and falls back to a black placeholder. dispose only clears the container's tag.
 */
package com.news.graytv

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import io.flutter.plugin.platform.PlatformView

@Instrumented
class VideoPlayerPlatformView(
    private val context: Context,
    private val playerId: String
) : PlatformView {

    init {
        LogInstrumentation.d("VideoPlayerPlatformView", "Initializing platform view for playerId: $playerId")
    }

    /**
     * Declared after the first init block, so that log runs before this lookup and the next init
     * block sees its result.
     */
    private val container: FrameLayout? = FullScreenManager.executeForResult { manager ->
        createPlayerContainer(this, manager)
    }

    init {
        // Tag the container with the player id
        container?.tag = "player_container_$playerId"

        if (container == null) {
            LogInstrumentation.w("VideoPlayerPlatformView", "PlayerContainer is null for playerId: $playerId")
        } else {
            LogInstrumentation.d("VideoPlayerPlatformView", "PlayerContainer successfully created for: $playerId")
        }
    }

    /**
     * Builds a fresh black FrameLayout tagged "placeholder_" plus the id on each call; nothing
     * else is attached to it.
     */
    private fun createPlaceholderView(): View {
        LogInstrumentation.d("VideoPlayerPlatformView", "Creating placeholder view for: $playerId")
        return FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            tag = "placeholder_$playerId"
        }
    }

    override fun getView(): View? {
        // The retry result is not stored, so every call while container is null looks the player
        // up again and may build another placeholder.
        if (container == null) {
            LogInstrumentation.w("VideoPlayerPlatformView", "getView() returning null for playerId: $playerId")
            // Retry looking up the player's container
            return FullScreenManager.executeForResult { manager ->
                retryPlayerView(this, manager)
            }
        } else {
            LogInstrumentation.d("VideoPlayerPlatformView", "getView() returning container for: $playerId")
        }
        return container
    }

    /**
     * Only the container's tag is cleared; the container itself and any placeholder returned by
     * getView are left as they are.
     */
    override fun dispose() {
        LogInstrumentation.d("VideoPlayerPlatformView", "Disposing platform view for: $playerId")
        // Clean up resources
        container?.tag = null
    }
    companion object {
        private fun createPlayerContainer(
            platformView: VideoPlayerPlatformView,
            manager: FullScreenManager
        ): FrameLayout? {
            // A missing key gives null rather than an error, which leaves container null.
            val videoPlayer = manager.players[platformView.playerId]

            if (videoPlayer == null) {
                LogInstrumentation.w("VideoPlayerPlatformView", "Player not found for: ${platformView.playerId}")
                return null
            }

            LogInstrumentation.d("VideoPlayerPlatformView", "Found player for: ${platformView.playerId}")
            return videoPlayer.getContainer()
        }

        private fun retryPlayerView(
            platformView: VideoPlayerPlatformView,
            manager: FullScreenManager
        ): View? {
            val player = manager.players[platformView.playerId]

            if (player != null) {
                LogInstrumentation.d("VideoPlayerPlatformView", "Retry successful - found player for: ${platformView.playerId}")
                // A player registered after construction is found here, but its container is
                // returned only for this call.
                return player.getContainer()
            } else {
                LogInstrumentation.w("VideoPlayerPlatformView", "Retry failed - player still not found for: ${platformView.playerId}")
                // Fall back to a placeholder view
                return platformView.createPlaceholderView()
            }
        }
    }
}
