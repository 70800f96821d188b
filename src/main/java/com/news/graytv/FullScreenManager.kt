/*
 * Keeps a process-wide registry of inline VideoPlayer instances keyed by player id and handles
 * requests to create, play, pause, seek, subtitle and dispose them, with each outcome reported
 * through a MethodChannel.Result. It also tracks two kinds of picture-in-picture: the host
 * activity itself in PiP (the regular PiP player) and registered FullScreenVideoActivity
 * instances. killAllPip tears both kinds down before any new playback starts. Player setup and
 * start are posted to the main looper after a short delay, which is longer when a PiP was just
 * torn down. The delayed companion helpers then finish the work and answer the call. Configs,
 * positions and subtitle choices are read from and written to PlaybackSessions, and events go back
 * over the method channel on the UI thread.
 */
package com.news.graytv

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational

import androidx.media3.exoplayer.ExoPlayer

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import io.flutter.plugin.common.MethodChannel

/**
 * The constructor is private, so instances come only from getOrCreate. activity is a var so that
 * updateActivity can replace it, and methodChannel carries every event this class sends.
 */
@Instrumented
class FullScreenManager private constructor(
    private var activity: Activity,
    val methodChannel: MethodChannel
) {

    /**
     * Live inline players by id. Entries are added by initializePlayerDelayed and leave through
     * the stop, dispose and PiP teardown paths. The map is public rather than private.
     */
    val players = mutableMapOf<String, VideoPlayer>()
    /**
     * Fullscreen activities registered by id. killAllPip closes each one and empties the map.
     */
    private val fullscreenActivities = mutableMapOf<String, FullScreenVideoActivity>()
    /**
     * Id of the player last started or resumed. It is cleared when that player is paused, stopped,
     * disposed or moved into PiP.
     */
    private var activePlayerId: String? = null
    /**
     * Player whose host activity entered PiP through enterPipNow. While this is non-null,
     * killAllPip and onPipModeChanged treat that player as the regular PiP player to tear down.
     */
    private var pipPlayerId: String? = null
    /**
     * Id of the fullscreen activity currently in PiP, set by onFullscreenActivityEnteredPip.
     */
    private var fullscreenPipPlayerId: String? = null
    /**
     * URL and last known position of the regular PiP video. checkSmartContinuation compares
     * against them so the same stream can continue instead of restarting.
     */
    private var pipVideoUrl: String? = null
    private var pipVideoPosition: Long = 0
    /**
     * Shared by both PiP kinds: enterPipNow and onFullscreenActivityEnteredPip both set it, and
     * ending either kind nulls it.
     */
    private var pipConfig: VideoConfig? = null
    /**
     * Summary flag that is written in many places but read only by getPlayerState.
     */
    private var isAnyPipActive: Boolean = false

    companion object {
        /**
         * Volatile so that the unlocked first read in getOrCreate sees an instance published by
         * another thread.
         */
        @Volatile
        private var INSTANCE: FullScreenManager? = null
        private val LOCK = Any()

        // Singleton accessor
        fun getOrCreate(activity: Activity, channel: MethodChannel): FullScreenManager {
            // Double-checked locking: once set, the fast path skips the lock, and the second check
            // inside the lock stops two racing callers from each building an instance. When an
            // instance already exists, the activity and channel arguments are ignored;
            // updateActivity is the way to change the activity.
            return INSTANCE ?: synchronized(LOCK) {
                INSTANCE ?: FullScreenManager(activity, channel).also {
                    INSTANCE = it
                    LogInstrumentation.d("VideoPlayerManager", "Singleton initialized")
                }
            }
        }

        fun getSingleton(): FullScreenManager? {
            return INSTANCE
        }

        /**
         * Disposes the instance before dropping it, which covers PiP teardown and player release,
         * so the next getOrCreate starts from empty state.
         */
        fun clearSingleton() {
            synchronized(LOCK) {
                INSTANCE?.dispose()
                INSTANCE = null
                LogInstrumentation.d("VideoPlayerManager", "Singleton cleared")
            }
        }

        /**
         * Runs operation only when an instance exists. Exceptions are logged and swallowed, so the
         * caller never sees them.
         */
        fun execute(operation: (FullScreenManager) -> Unit) {
            val manager = getSingleton()
            if (manager != null) {
                try {
                    operation(manager)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error executing operation: ${e.message}")
                }
            } else {
                LogInstrumentation.w("VideoPlayerManager", "Singleton not available")
            }
        }

        /**
         * Returns null both when no instance exists and when operation throws, so a caller can't
         * tell those cases from an operation whose own result is null.
         */
        fun <T> executeForResult(operation: (FullScreenManager) -> T): T? {
            val manager = getSingleton()
            return if (manager != null) {
                try {
                    operation(manager)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error executing operation with result: ${e.message}")
                    null
                }
            } else {
                null
            }
        }

        fun hasSingleton(): Boolean {
            return INSTANCE != null
        }

        // Helper functions
        private fun playWithConfigOnUi(player: VideoPlayer, config: VideoConfig, position: Long) {
            // Same call as playWithConfig plus a log line; resumeFromPip runs it inside
            // runOnUiThread.
            LogInstrumentation.d("PiPResume", "Calling playWithConfig on UI thread")
            player.playWithConfigAt(config, position)
        }

        private fun playWithConfig(player: VideoPlayer, config: VideoConfig, position: Long) {
            player.playWithConfigAt(config, position)
        }

        /**
         * Tells Flutter that the PiP session is back in the inline player at position
         * milliseconds. A channel failure is only logged.
         */
        private fun sendPipRestoreToInline(manager: FullScreenManager, playerId: String, position: Long) {
            try {
                manager.methodChannel.invokeMethod(
                    "onPiPRestoreToInline",
                    mapOf(
                        "playerId" to playerId,
                        "position" to position
                    )
                )
            } catch (e: Exception) {
                LogInstrumentation.e("PiPResume", "Error invoking onPiPRestoreToInline: ${e.message}")
            }
        }

        /**
         * Sent when toggling turns subtitles on at the first track. The onSubtitleTrackChanged
         * payload is the same as in sendSubtitleTrackUpdate, with enabled always true.
         */
        private fun sendSubtitleTrackSelected(manager: FullScreenManager, playerId: String, track: SubtitleTrack) {
            try {
                manager.methodChannel.invokeMethod(
                    "onSubtitleTrackChanged",
                    mapOf(
                        "playerId" to playerId,
                        "trackId" to track.id,
                        "trackLabel" to track.label,
                        "enabled" to true
                    )
                )
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending subtitle event: ${e.message}")
            }
        }

        /**
         * Sent when toggling moves on to the next track.
         */
        private fun sendSubtitleTrackUpdate(manager: FullScreenManager, playerId: String, track: SubtitleTrack) {
            try {
                manager.methodChannel.invokeMethod(
                    "onSubtitleTrackChanged",
                    mapOf(
                        "playerId" to playerId,
                        "trackId" to track.id,
                        "trackLabel" to track.label,
                        "enabled" to true
                    )
                )
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending subtitle event: ${e.message}")
            }
        }

        /**
         * Sent when toggling passes the last track. trackId is the literal none and no label is
         * included.
         */
        private fun sendSubtitlesDisabled(manager: FullScreenManager, playerId: String) {
            try {
                manager.methodChannel.invokeMethod(
                    "onSubtitleTrackChanged",
                    mapOf(
                        "playerId" to playerId,
                        "trackId" to "none",
                        "enabled" to false
                    )
                )
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending subtitle event: ${e.message}")
            }
        }

        /**
         * Tries finishAndRemoveTask first, which also removes the activity's task, and falls back
         * to plain finish only if that throws.
         */
        private fun finishFullscreenActivity(activity: FullScreenVideoActivity) {
            try {
                activity.finishAndRemoveTask()
            } catch (e: Exception) {
                try {
                    activity.finish()
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error with finish(): ${e.message}")
                }
            }
        }

        /**
         * Reports that the user left the regular PiP. onPipModeChanged sends it after the player
         * has already been disposed.
         */
        private fun sendPipClosed(manager: FullScreenManager, playerId: String) {
            try {
                manager.methodChannel.invokeMethod(
                    "onPiPClosed",
                    mapOf(
                        "playerId" to playerId,
                        "reason" to "user_exited_pip"
                    )
                )
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending PiP close event: ${e.message}")
            }
        }

        /**
         * Reads manager.pipConfig at send time, so that field must be set before this is posted.
         * The URL and ad flag fall back to defaults when no config is stored, and the position
         * comes from the fullscreen activity itself.
         */
        private fun sendFullscreenPipStarted(manager: FullScreenManager, playerId: String, activity: FullScreenVideoActivity) {
            try {
                val streamUrl = manager.pipConfig?.streamUrl ?: ""
                manager.methodChannel.invokeMethod(
                    "onFullscreenPiPStarted",
                    mapOf(
                        "playerId" to playerId,
                        "streamUrl" to streamUrl,
                        "position" to activity.getCurrentPosition(),
                        "hasAds" to (manager.pipConfig?.showAds ?: false)
                    )
                )
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending fullscreen PiP event: ${e.message}")
            }
        }

        /**
         * Sent for every fullscreen PiP exit, even when the id differs from fullscreenPipPlayerId.
         */
        private fun sendFullscreenPipClosed(manager: FullScreenManager, playerId: String) {
            try {
                manager.methodChannel.invokeMethod(
                    "onFullscreenPiPClosed",
                    mapOf(
                        "playerId" to playerId,
                        "reason" to "user_exited_pip"
                    )
                )
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending fullscreen PiP close event: ${e.message}")
            }
        }

        /**
         * Acts only while the host activity is still in PiP. It then starts the activity's own
         * class with NEW_TASK, CLEAR_TOP and REORDER_TO_FRONT; any failure is just logged.
         */
        private fun bringActivityToFront(manager: FullScreenManager) {
            if (manager.activity.isInPictureInPictureMode) {
                try {
                    val intent = Intent(manager.activity, manager.activity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    manager.activity.startActivity(intent)

                    LogInstrumentation.d("VideoPlayerManager", "Attempted to bring activity to front")
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error bringing to front: ${e.message}")
                }
            }
        }

        private fun releasePlayer(player: ExoPlayer) {
            player.release()
        }

        /**
         * Tells Flutter that playback picks up at fromPosition rather than at the start, and
         * includes the config's URL and ad flag.
         */
        private fun sendSmartContinuation(manager: FullScreenManager, playerId: String, fromPosition: Long, config: VideoConfig) {
            try {
                manager.methodChannel.invokeMethod(
                    "onSmartContinuation",
                    mapOf(
                        "playerId" to playerId,
                        "fromPosition" to fromPosition,
                        "streamUrl" to config.streamUrl,
                        "hasAds" to config.showAds
                    )
                )
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending smart continuation event: ${e.message}")
            }
        }

        /**
         * Runs 300 ms after enterPip's teardown and answers the pending result.
         */
        private fun enterPipNow(manager: FullScreenManager, playerId: String, result: MethodChannel.Result) {
            try {
                // A fixed 16:9 window, whatever the video's own size.
                val aspectRatio = Rational(16, 9)
                val params = PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build()
                // Returns false when the system refuses PiP. That false goes back through result
                // and no state changes.
                val success = manager.activity.enterPictureInPictureMode(params)

                if (success) {
                    // Entering PiP ends inline active status: the player becomes the PiP player
                    // and activePlayerId is cleared.
                    manager.pipPlayerId = playerId
                    manager.activePlayerId = null
                    manager.isAnyPipActive = true

                    val player = manager.players[playerId]
                    val playerState = PlaybackSessions.getPlayerState(playerId)
                    manager.pipVideoUrl = playerState?.config?.streamUrl
                    // The position falls back to 0 when the player isn't in the map. The URL and
                    // config are null when PlaybackSessions holds no state for the id.
                    manager.pipVideoPosition = player?.getCurrentPosition() ?: 0
                    manager.pipConfig = playerState?.config

                    LogInstrumentation.d("VideoPlayerManager", "PiP entered successfully: $playerId")
                }

                result.success(success)
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error in PiP entry: ${e.message}")
                result.error("PIP_ERROR", "Failed to enter PiP: ${e.message}", null)
            }
        }

        /**
         * Second half of playVideo, run after the teardown delay. Errors go to result here because
         * playVideo has already returned.
         */
        private fun playDelayed(
            isSmartContinuation: Boolean,
            continuationPosition: Long,
            manager: FullScreenManager,
            config: VideoConfig,
            player: VideoPlayer,
            playerId: String,
            result: MethodChannel.Result
        ) {
            try {
                if (isSmartContinuation) {
                    LogInstrumentation.d("VideoPlayerManager", "SMART CONTINUATION from position: $continuationPosition")
                    // This runs on the main looper, so runOnUiThread executes the event at once,
                    // before playWithConfigAt is called.
                    manager.activity.runOnUiThread {
                        sendSmartContinuation(manager, playerId, continuationPosition, config)
                    }
                    // autoPlay is forced on, so the continued stream plays even if the incoming
                    // config had it off.
                    player.playWithConfigAt(config.copy(autoPlay = true), continuationPosition)
                } else {
                    LogInstrumentation.d("VideoPlayerManager", "NEW VIDEO playback")
                    player.playWithConfig(config)
                }

                // Set only after playback was started without throwing.
                manager.activePlayerId = playerId
                // Refreshes the PiP fields only if this id is still the PiP player when the
                // delayed step runs. killAllPip, called earlier in playVideo, normally has already
                // nulled pipPlayerId.
                if (manager.pipPlayerId == playerId) {
                    manager.pipVideoUrl = config.streamUrl
                    manager.pipConfig = config
                }

                LogInstrumentation.d("VideoPlayerManager", "Video started successfully: $playerId")
                result.success(true)
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error in delayed play: ${e.message}")
                result.error("PLAY_ERROR", "Failed to play video: ${e.message}", null)
            }
        }

        /**
         * Replaces any player already stored under this id. The old one is disposed and removed
         * before the new VideoPlayer is created, linked back to the manager and stored.
         */
        private fun initializePlayerDelayed(manager: FullScreenManager, playerId: String, result: MethodChannel.Result) {
            try {
                manager.players[playerId]?.dispose()
                manager.players.remove(playerId)

                val player = VideoPlayer(manager.activity, playerId, manager.methodChannel)
                player.setFullScreenManager(manager)
                manager.players[playerId] = player

                LogInstrumentation.d("VideoPlayerManager", "Player initialized: $playerId")
                result.success(true)
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error in delayed initialization: ${e.message}")
                result.error("INIT_ERROR", "Failed to initialize player: ${e.message}", null)
            }
        }

        /**
         * The intent carries only the id and the autoPlay and directFullscreen flags. The config
         * itself was stored in PlaybackSessions by playVideo before this runs.
         */
        private fun launchFullscreenQuickPlay(
            manager: FullScreenManager,
            playerId: String,
            config: VideoConfig,
            result: MethodChannel.Result,
            quickPlayPlayer: ExoPlayer
        ) {
            try {
                val intent = Intent(manager.activity, FullScreenVideoActivity::class.java).apply {
                    putExtra("playerId", playerId)
                    putExtra("autoPlay", config.autoPlay)
                    putExtra("directFullscreen", true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                LogInstrumentation.d("VideoPlayerManager", "=== FULLSCREEN QUICKPLAY DEBUG ===")
                LogInstrumentation.d("VideoPlayerManager", "PlayerId: $playerId")
                LogInstrumentation.d("VideoPlayerManager", "ContentId: ${config.contentId}")
                LogInstrumentation.d("VideoPlayerManager", "CatalogType: ${config.catalogType}")
                LogInstrumentation.d("VideoPlayerManager", "VideoType: ${config.videoType}")
                LogInstrumentation.d("VideoPlayerManager", "==================================")

                manager.activity.startActivity(intent)

                // The temporary ExoPlayer is released 200 ms after the start call rather than at
                // once. If the launch throws, it is released immediately in the catch instead.
                Handler(Looper.getMainLooper()).postDelayed({
                    releasePlayer(quickPlayPlayer)
                }, 200)

                LogInstrumentation.d("VideoPlayerManager", "Fullscreen QuickPlay launched successfully")
                result.success(true)
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error launching fullscreen: ${e.message}")
                quickPlayPlayer.release()
                result.error("FULLSCREEN_ERROR", "Failed to launch fullscreen: ${e.message}", null)
            }
        }
    }

    /**
     * Replaces the activity used for every later intent, broadcast, PiP call and UI-thread post.
     * Players already in the map are not recreated.
     */
    fun updateActivity(newActivity: Activity) {
        this.activity = newActivity
        LogInstrumentation.d("VideoPlayerManager", "Activity reference updated after configuration change")
    }

    /**
     * Tears down every PiP and every other player first, then creates the player after a delay.
     * initializePlayerDelayed answers result, unless this setup step throws first.
     */
    fun initializePlayer(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "INITIALIZING PLAYER: $playerId")

            val pipWasActive = killAllPip()
            stopAllPlayersExcept(playerId)

            // For example, a PiP that was still live gives a 1000 ms wait; with none it is 100 ms.
            val initDelay = if (pipWasActive) 1000L else 100L
            LogInstrumentation.d("VideoPlayerManager", "Waiting ${initDelay}ms for PiP destruction")

            Handler(Looper.getMainLooper()).postDelayed({
                initializePlayerDelayed(this, playerId, result)
            }, initDelay)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error initializing player: ${e.message}")
            result.error("INIT_ERROR", "Failed to initialize player: ${e.message}", null)
        }
    }

    /**
     * Has two paths. Fullscreen QuickPlay bypasses the stored VideoPlayer. Inline playback needs a
     * player that initializePlayer has already created for playerId.
     */
    fun playVideo(playerId: String, config: VideoConfig, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "🎬 PLAYING VIDEO: $playerId")
            LogInstrumentation.d("VideoPlayerManager", "URL: ${config.streamUrl}")
            LogInstrumentation.d("VideoPlayerManager", "Subtitle URL: ${config.subtitleUrl}")
            LogInstrumentation.d("VideoPlayerManager", "Subtitles Enabled: ${config.subtitlesEnabled}")
            LogInstrumentation.d("VideoPlayerManager", "Ads Enabled: ${config.showAds}")
            LogInstrumentation.d("VideoPlayerManager", "Ad URL: ${config.adUrl}")
            LogInstrumentation.d("VideoPlayerManager", "Ad Type: ${config.adType}")

            // The QuickPlay path needs fullscreen, useQuickPlay and a non-empty contentId. For
            // example, useQuickPlay with a null contentId falls through to inline playback.
            if (config.fullscreen && config.useQuickPlay && !config.contentId.isNullOrEmpty()) {
                LogInstrumentation.d("VideoPlayerManager", "🚀 FULLSCREEN QUICKPLAY - Bypassing VideoPlayerInstance")

                val restoreDelay = 500L
                configureQuickPlay()

                // No id is kept here, so even a regular PiP player with this same id is disposed.
                killAllPip()
                stopAllPlayersExcept(playerId)

                // A fresh player built only to seed PlaybackSessions, so the position recorded
                // next is its initial one.
                val quickPlayPlayer = ExoPlayer.Builder(activity).build()

                PlaybackSessions.savePlayerState(playerId, quickPlayPlayer, config)
                PlaybackSessions.updatePlayback(playerId, quickPlayPlayer.currentPosition, true)
                PlaybackSessions.setFullscreen(playerId, true)

                LogInstrumentation.d("VideoPlayerManager", "⏳ Waiting ${restoreDelay}ms for QuickPlay config + launch")

                // A fixed 500 ms wait, whether or not a PiP was active.
                Handler(Looper.getMainLooper()).postDelayed({
                    launchFullscreenQuickPlay(this, playerId, config, result, quickPlayPlayer)
                }, restoreDelay)

                // Returns early; launchFullscreenQuickPlay answers result later.
                return
            }

            // Checked before killAllPip, which clears the PiP state this compares against. The PiP
            // player of this same id is kept, so it can continue.
            val (isSmartContinuation, continuationPosition) = checkSmartContinuation(config)
            val pipWasActive = killAllPip(playerId)

            try {
                val existingPlayer = players[playerId]

                if (existingPlayer != null) {
                    val existingState = PlaybackSessions.getPlayerState(playerId)
                    val existingConfig = existingState?.config

                    // Content identity depends on the new config: contentId for QuickPlay configs,
                    // streamUrl otherwise. With no stored config the content counts as the same.
                    // For example, a different contentId with the same URL and useQuickPlay off
                    // keeps the player running.
                    val isDifferentContent = if (existingConfig != null) {
                        if (config.useQuickPlay) {
                            existingConfig.contentId != config.contentId
                        } else {
                            existingConfig.streamUrl != config.streamUrl
                        }
                    } else {
                        false
                    }

                    // Only a content switch stops the existing player; playDelayed starts the new
                    // config either way.
                    if (isDifferentContent) {
                        LogInstrumentation.d("VideoPlayerManager", "Switching content - stopping existing player: $playerId")
                        existingPlayer.pauseForBackground()
                        existingPlayer.stopPlayback()
                    } else {
                        LogInstrumentation.d("VideoPlayerManager", "Same content - keeping player running: $playerId")
                    }
                }
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error checking existing player: ${e.message}")
            }

            // Looked up again after the check. A missing player fails the call before any delay is
            // scheduled.
            val player = players[playerId]
            if (player == null) {
                LogInstrumentation.e("VideoPlayerManager", "Player not found: $playerId")
                result.error("PLAYER_NOT_FOUND", "Player not initialized", null)
                return
            }

            // Runs after killAllPip has removed any PiP player other than playerId, and disposes
            // the remaining players along with their session state.
            stopAllPlayersExcept(playerId)

            // Same scheme as initializePlayer, but 200 ms when no PiP was found.
            val playDelay = if (pipWasActive) 1000L else 200L
            LogInstrumentation.d("VideoPlayerManager", "Waiting ${playDelay}ms for PiP destruction before playing")

            Handler(Looper.getMainLooper()).postDelayed({
                playDelayed(isSmartContinuation, continuationPosition, this, config, player, playerId, result)
            }, playDelay)

        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error playing video: ${e.message}")
            result.error("PLAY_ERROR", "Failed to play video: ${e.message}", null)
        }
    }

    /**
     * Disposes and forgets every player except keepPlayerId; a null keepPlayerId keeps none. A
     * player whose teardown throws stays in the map with its session state.
     */
    fun stopAllPlayersExcept(keepPlayerId: String?) {
        LogInstrumentation.d("VideoPlayerManager", "Force stopping all players except: $keepPlayerId")

        val playersToRemove = mutableListOf<String>()

        // Ids are collected and removed after the loop, because removing entries from the map
        // while forEach iterates it would throw ConcurrentModificationException.
        players.forEach { (playerId, player) ->
            if (playerId != keepPlayerId) {
                LogInstrumentation.d("VideoPlayerManager", "Stopping player: $playerId")
                try {
                    player.pauseForBackground()
                    player.stopPlayback()
                    player.dispose()
                    playersToRemove.add(playerId)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error stopping player $playerId: ${e.message}")
                }
            }
        }

        playersToRemove.forEach { playerId ->
            players.remove(playerId)
            PlaybackSessions.clearState(playerId)
        }

        // activePlayerId survives only when it is the kept player. For example, keeping b while a
        // is active clears it.
        if (activePlayerId != keepPlayerId) {
            activePlayerId = null
        }
    }

    /**
     * Stops the player but keeps it registered, unlike stopAllPlayersExcept.
     */
    fun stopPlayer(playerId: String, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.stopPlayback()
                if (activePlayerId == playerId) {
                    activePlayerId = null
                }
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("STOP_ERROR", "Failed to stop: ${e.message}", null)
        }
    }

    /**
     * Only forwards the request to the player; there is no PiP or other-player teardown here.
     */
    fun enterFullscreen(playerId: String, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.onFullscreenRequested()
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("FULLSCREEN_ERROR", "Failed to enter fullscreen: ${e.message}", null)
        }
    }

    /**
     * Answers success without touching any player or state.
     */
    fun exitFullscreen(playerId: String, result: MethodChannel.Result) {
        try {
            result.success(true)
        } catch (e: Exception) {
            result.error("FULLSCREEN_ERROR", "Failed to exit fullscreen: ${e.message}", null)
        }
    }

    /**
     * PiP needs API 26 (O); older devices get PIP_NOT_SUPPORTED. Existing PiPs are torn down
     * first, and entry follows 300 ms later in enterPipNow, which answers result.
     */
    fun enterPip(playerId: String, result: MethodChannel.Result) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LogInstrumentation.d("VideoPlayerManager", "📺 Entering PiP for: $playerId")

                killAllPip()

                Handler(Looper.getMainLooper()).postDelayed({
                    enterPipNow(this, playerId, result)
                }, 300)
            } else {
                result.error("PIP_NOT_SUPPORTED", "PiP not supported on this device", null)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error entering PiP: ${e.message}")
            result.error("PIP_ERROR", "Failed to enter PiP: ${e.message}", null)
        }
    }

    /**
     * Resumes without any PiP teardown and without stopping other players, unlike
     * resumeLivestream.
     */
    fun playPlayer(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "🎬 PLAY REQUEST for: $playerId")
            val player = players[playerId]
            if (player != null) {
                player.resumeOrPlay()
                activePlayerId = playerId
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("PLAY_ERROR", "Failed to play: ${e.message}", null)
        }
    }

    /**
     * Uses the same pause call that the teardown paths make before stopping a player. The player
     * stays registered.
     */
    fun pausePlayer(playerId: String, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.pauseForBackground()
                if (activePlayerId == playerId) {
                    activePlayerId = null
                }
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("PAUSE_ERROR", "Failed to pause: ${e.message}", null)
        }
    }

    /**
     * Disposing an unknown id still answers success, so repeated calls don't fail.
     */
    fun disposePlayer(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Disposing player: $playerId")

            players[playerId]?.let { player ->
                player.dispose()
                players.remove(playerId)

                if (activePlayerId == playerId) {
                    activePlayerId = null
                }

                // If this was the regular PiP player, every PiP field is reset so
                // checkSmartContinuation can no longer match a disposed player.
                if (pipPlayerId == playerId) {
                    pipPlayerId = null
                    pipVideoUrl = null
                    pipVideoPosition = 0
                    pipConfig = null
                    isAnyPipActive = false
                }

                PlaybackSessions.clearState(playerId)
                result.success(true)
            } ?: result.success(true)
        } catch (e: Exception) {
            result.error("DISPOSE_ERROR", "Failed to dispose player: ${e.message}", null)
        }
    }

    /**
     * Like playPlayer, but first tears down every PiP except this id's and stops all other
     * players. It then resumes at once, with no delay.
     */
    fun resumeLivestream(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Resuming livestream: $playerId")

            killAllPip(playerId)
            stopAllPlayersExcept(playerId)

            val player = players[playerId]
            if (player != null) {
                player.resumeOrPlay()
                activePlayerId = playerId
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("RESUME_ERROR", "Failed to resume livestream: ${e.message}", null)
        }
    }

    /**
     * position goes straight to the player with no range check here.
     */
    fun seekPlayer(playerId: String, position: Long, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.seekTo(position)
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("SEEK_ERROR", "Failed to seek: ${e.message}", null)
        }
    }

    /**
     * language may be null and is passed to selectSubtitleOrHide unchanged.
     */
    fun setSubtitles(playerId: String, language: String?, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.selectSubtitleOrHide(language)
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to set subtitles: ${e.message}", null)
        }
    }

    /**
     * Reads PlaybackSessions only, so the player itself need not exist.
     */
    fun checkSubtitlesEnabled(playerId: String, result: MethodChannel.Result) {
        try {
            val enabled = PlaybackSessions.isSubtitlesEnabled(playerId)
            result.success(enabled)
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to check if subtitles enabled: ${e.message}", null)
        }
    }

    fun setVolume(playerId: String, volume: Float, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.setVolume(volume)
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("VOLUME_ERROR", "Failed to set volume: ${e.message}", null)
        }
    }

    /**
     * Cycles from off to the first track, on through each next track, and from the last track back
     * to off, using the track list and current selection in PlaybackSessions. The change is
     * written to PlaybackSessions and announced to Flutter; no VideoPlayer method is called here.
     * Example with tracks a and b: off gives a, a gives b, and b turns subtitles off.
     */
    fun toggleSubtitles(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Toggling subtitles for: $playerId")

            val subtitleTracks = PlaybackSessions.getAvailableSubtitles(playerId)
            if (subtitleTracks.isEmpty()) {
                result.error("NO_SUBTITLES", "No subtitle tracks available", null)
                return
            }

            val currentTrackId = PlaybackSessions.getCurrentSubtitleTrack(playerId)
            val isEnabled = PlaybackSessions.isSubtitlesEnabled(playerId)

            val resultMap = mutableMapOf<String, Any?>()

            // If subtitles are enabled but there is no current track id, the cycle starts again at
            // the first track.
            if (isEnabled && currentTrackId != null) {
                // If the current id isn't in the list, indexOfFirst gives -1, so the next step
                // picks index 0. With a single track, that is the track itself.
                val currentIndex = subtitleTracks.indexOfFirst { it.id == currentTrackId }
                if (currentIndex < subtitleTracks.size - 1) {
                    val nextTrack = subtitleTracks[currentIndex + 1]
                    PlaybackSessions.setSubtitleTrack(playerId, nextTrack.id, true)

                    resultMap["action"] = "switched"
                    resultMap["trackId"] = nextTrack.id
                    resultMap["trackLabel"] = nextTrack.label

                    activity.runOnUiThread {
                        sendSubtitleTrackUpdate(this, playerId, nextTrack)
                    }
                } else {
                    PlaybackSessions.setSubtitleTrack(playerId, null, false)

                    resultMap["action"] = "disabled"
                    resultMap["trackId"] = "none"

                    activity.runOnUiThread {
                        sendSubtitlesDisabled(this, playerId)
                    }
                }
            } else {
                val firstTrack = subtitleTracks.first()
                PlaybackSessions.setSubtitleTrack(playerId, firstTrack.id, true)

                resultMap["action"] = "enabled"
                resultMap["trackId"] = firstTrack.id
                resultMap["trackLabel"] = firstTrack.label

                activity.runOnUiThread {
                    sendSubtitleTrackSelected(this, playerId, firstTrack)
                }
            }

            // The map holds the action (switched, disabled or enabled), the track id and, except
            // when disabled, the label.
            result.success(resultMap)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error toggling subtitles: ${e.message}")
            result.error("SUBTITLE_ERROR", "Failed to toggle subtitles: ${e.message}", null)
        }
    }

    fun hasSubtitles(playerId: String, result: MethodChannel.Result) {
        try {
            val tracks = PlaybackSessions.getAvailableSubtitles(playerId)
            result.success(tracks.isNotEmpty())
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to check subtitles: ${e.message}", null)
        }
    }

    /**
     * Forwards to the player; no manager state changes.
     */
    fun skipAd(playerId: String, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.skipAd()
                result.success(true)
                LogInstrumentation.d("VideoPlayerManager", "Ad skipped for player: $playerId")
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error skipping ad: ${e.message}")
            result.error("AD_SKIP_ERROR", "Failed to skip ad: ${e.message}", null)
        }
    }

    /**
     * Answers with the player's isAdPending value.
     */
    fun checkAdStatus(playerId: String, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                result.success(player.isAdPending())
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("AD_CHECK_ERROR", "Failed to check ad status: ${e.message}", null)
        }
    }

    // ============= PiP Management =============

    fun checkSmartContinuation(newConfig: VideoConfig): Pair<Boolean, Long> {
        // Checks the regular PiP first, then the fullscreen PiP. A match returns true with a
        // position, so playDelayed resumes there instead of starting anew.
        LogInstrumentation.d("VideoPlayerManager", "Checking for smart continuation")
        LogInstrumentation.d("VideoPlayerManager", "New URL: ${newConfig.streamUrl}")
        LogInstrumentation.d("VideoPlayerManager", "PiP URL: $pipVideoUrl")
        LogInstrumentation.d("VideoPlayerManager", "Fullscreen PiP URL: ${pipConfig?.streamUrl}")

        if (pipPlayerId != null && pipVideoUrl != null && pipVideoUrl == newConfig.streamUrl) {
            LogInstrumentation.d("VideoPlayerManager", "SMART CONTINUATION: Same video in regular PiP")
            val pipPlayer = players[pipPlayerId]
            // Prefers the live player's position and falls back to the last stored
            // pipVideoPosition.
            val position = pipPlayer?.getCurrentPosition() ?: pipVideoPosition
            return Pair(true, position)
        }

        // Fullscreen PiP matches on pipConfig's URL. The position is 0 when the activity isn't
        // registered. For example, a new URL equal to pipConfig.streamUrl, with
        // fullscreenPipPlayerId set, yields true and the activity's position.
        if (fullscreenPipPlayerId != null && pipConfig?.streamUrl == newConfig.streamUrl) {
            LogInstrumentation.d("VideoPlayerManager", "SMART CONTINUATION: Same video in fullscreen PiP")
            val fullscreenActivity = fullscreenActivities[fullscreenPipPlayerId]
            val position = fullscreenActivity?.getCurrentPosition() ?: 0L
            return Pair(true, position)
        }

        return Pair(false, 0L)
    }

    /**
     * Answers true when any PiP was found and torn down, false otherwise.
     */
    fun closePip(result: MethodChannel.Result) {
        try {
            val wasActive = killAllPip()
            result.success(wasActive)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error closing PiP: ${e.message}")
            result.error("PIP_CLOSE_ERROR", "Failed to close PiP: ${e.message}", null)
        }
    }

    /**
     * Needs both a registered player and a stored config. Playback restarts inline at position
     * with autoPlay on and fullscreen off. When called off the UI thread, result is answered
     * before the posted play call runs.
     */
    fun resumeFromPip(playerId: String, position: Long, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("PiPResume", "=== resumeFromPiP called: playerId=$playerId position=$position ===")
            val player = players[playerId]
            if (player == null) {
                LogInstrumentation.e("PiPResume", "Player not found: $playerId. Available: ${players.keys}")
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
                return
            }
            val state = PlaybackSessions.getPlayerState(playerId)
            val config = state?.config
            if (state == null || config == null) {
                LogInstrumentation.e("PiPResume", "No config for: $playerId")
                result.error("NO_CONFIG", "No config found for player", null)
                return
            }

            LogInstrumentation.d("PiPResume", "Config: streamUrl=${config.streamUrl} useQuickPlay=${config.useQuickPlay} contentId=${config.contentId} autoPlay=${config.autoPlay}")
            LogInstrumentation.d("PiPResume", "State: isInFullscreen=${state.isInFullscreen} wasInFullscreen=${state.wasInFullscreen} currentPosition=${state.currentPosition}")

            val resumeConfig = config.copy(autoPlay = true, fullscreen = false)

            activity.runOnUiThread {
                playWithConfigOnUi(player, resumeConfig, position)
            }

            activePlayerId = playerId
            result.success(true)
        } catch (e: Exception) {
            LogInstrumentation.e("PiPResume", "Error: ${e.message}")
            result.error("RESUME_ERROR", "Failed to resume from PiP: ${e.message}", null)
        }
    }

    /**
     * Resumes playback from PiP in the inline player without a method channel result.
     */
    fun resumeFromPipDirect(playerId: String, position: Long) {
        // Has the same preconditions as resumeFromPip, but failures are only logged. Both
        // UI-thread posts are issued in order, so the play call is run or queued before the
        // restore event.
        try {
            LogInstrumentation.d("PiPResume", "resumeFromPiPDirect: playerId=$playerId position=$position")
            val player = players[playerId]
            if (player == null) {
                LogInstrumentation.e("PiPResume", "resumeFromPiPDirect: player not found")
                return
            }
            val state = PlaybackSessions.getPlayerState(playerId)
            val config = state?.config
            if (config == null) {
                LogInstrumentation.e("PiPResume", "resumeFromPiPDirect: no config found")
                return
            }
            val resumeConfig = config.copy(autoPlay = true, fullscreen = false)
            LogInstrumentation.d("PiPResume", "resumeFromPiPDirect: calling playWithConfig at ${position}ms")
            activity.runOnUiThread {
                playWithConfig(player, resumeConfig, position)
            }
            activePlayerId = playerId
            // Tell Flutter the player is restored inline
            activity.runOnUiThread {
                sendPipRestoreToInline(this, playerId, position)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("PiPResume", "resumeFromPiPDirect error: ${e.message}")
        }
    }

    /**
     * Disabling also clears the selected track; enabling leaves the selection as it was.
     */
    fun setSubtitlesEnabled(playerId: String, enabled: Boolean, result: MethodChannel.Result) {
        try {
            PlaybackSessions.setSubtitlesEnabled(playerId, enabled)
            if (!enabled) {
                PlaybackSessions.setSubtitleTrack(playerId, null, false)
            }
            result.success(true)
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to enable/disable subtitles: ${e.message}", null)
        }
    }

    // ============= PiP Detection and Management =============

    /** Tears down every PiP; the regular PiP player of [keepPlayerId] stays in the map, undisposed. */
    fun killAllPip(keepPlayerId: String? = null): Boolean {
        // Returns true when the host activity was in PiP, a regular PiP player was recorded, or
        // any fullscreen activity was registered. The three close broadcasts go out on every call.
        // When anything was found, every remaining player is also paused and stopped, including
        // keepPlayerId's.
        LogInstrumentation.d("VideoPlayerManager", "NUCLEAR PiP DETECTION AND DESTRUCTION")

        var pipWasActive = false

        try {
            // The host activity being in PiP counts even with no recorded pipPlayerId; its task is
            // then moved behind others.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode) {
                LogInstrumentation.d("VideoPlayerManager", "DETECTED: Activity is in PiP mode")
                pipWasActive = true
                isAnyPipActive = true

                try {
                    activity.moveTaskToBack(false)
                    LogInstrumentation.d("VideoPlayerManager", "Moved PiP task to back")
                } catch (e: Exception) {
                    LogInstrumentation.w("VideoPlayerManager", "Failed to move task to back: ${e.message}")
                }
            }

            if (pipPlayerId != null) {
                LogInstrumentation.d("VideoPlayerManager", "DETECTED: Regular PiP player: $pipPlayerId")
                pipWasActive = true
                isAnyPipActive = true

                // Only a PiP player other than keepPlayerId is disposed and loses its session
                // state. The PiP fields are reset either way.
                if (pipPlayerId != keepPlayerId) {
                    players[pipPlayerId]?.dispose()
                    players.remove(pipPlayerId)
                    PlaybackSessions.clearState(pipPlayerId!!)
                }

                pipPlayerId = null
                pipVideoUrl = null
                pipVideoPosition = 0
                pipConfig = null
            }

            // Any registered fullscreen activity counts, whether or not it is in PiP mode, so
            // every open fullscreen player is closed here.
            if (fullscreenPipPlayerId != null || fullscreenActivities.isNotEmpty()) {
                LogInstrumentation.d("VideoPlayerManager", "DETECTED: Fullscreen PiP activities: ${fullscreenActivities.size}")
                pipWasActive = true
                isAnyPipActive = true

                // Iterates a copy made by toMap, so the loop does not depend on the live map. Each
                // activity is closed, named in a CLOSE_FULLSCREEN_PIP broadcast, and then finished
                // on the UI thread.
                fullscreenActivities.toMap().forEach { (playerId, activity) ->
                    LogInstrumentation.d("VideoPlayerManager", "KILLING fullscreen activity: $playerId")

                    try {
                        activity.closeActivity()

                        val closeIntent = Intent("CLOSE_FULLSCREEN_PIP")
                        closeIntent.putExtra("playerId", playerId)
                        this.activity.sendBroadcast(closeIntent)

                        this.activity.runOnUiThread {
                            finishFullscreenActivity(activity)
                        }
                    } catch (e: Exception) {
                        LogInstrumentation.e("VideoPlayerManager", "Error killing activity $playerId: ${e.message}")
                    }
                }

                fullscreenActivities.clear()
                fullscreenPipPlayerId = null
                pipConfig = null
            }

            // Sent whether or not any PiP was found; this CLOSE_FULLSCREEN_PIP has no playerId
            // extra.
            try {
                val killAllBroadcast = Intent("KILL_ALL_FULLSCREEN_ACTIVITIES")
                activity.sendBroadcast(killAllBroadcast)

                val newVideoBroadcast = Intent("NEW_VIDEO_STARTING")
                activity.sendBroadcast(newVideoBroadcast)

                val backupBroadcast = Intent("CLOSE_FULLSCREEN_PIP")
                activity.sendBroadcast(backupBroadcast)

                LogInstrumentation.d("VideoPlayerManager", "Nuclear broadcasts sent")
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending broadcasts: ${e.message}")
            }

            // After a teardown, bringActivityToFront runs 200 ms later, and it acts only if the
            // activity is still in PiP.
            if (pipWasActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Handler(Looper.getMainLooper()).postDelayed({
                    bringActivityToFront(this)
                }, 200)
            }

            if (pipWasActive) {
                try {
                    players.values.forEach { player ->
                        try {
                            player.pauseForBackground()
                            player.stopPlayback()
                        } catch (e: Exception) {
                            LogInstrumentation.e("VideoPlayerManager", "Error stopping player during PiP kill: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error in PiP audio cleanup: ${e.message}")
                }
            } else {
                LogInstrumentation.d("VideoPlayerManager", "No PiP detected")
                // Nothing was found, so the flag is reset here.
                isAnyPipActive = false
            }

        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error in detectAndKillAllPiP: ${e.message}")
        }

        return pipWasActive
    }

    /**
     * Records the fullscreen PiP player and copies its PlaybackSessions config into pipConfig
     * before posting the start event, which reads that field.
     */
    fun onFullscreenActivityEnteredPip(playerId: String, activity: FullScreenVideoActivity) {
        LogInstrumentation.d("VideoPlayerManager", "FullScreen activity entered PiP: $playerId")

        fullscreenPipPlayerId = playerId
        isAnyPipActive = true

        val state = PlaybackSessions.getPlayerState(playerId)
        pipConfig = state?.config

        this.activity.runOnUiThread {
            sendFullscreenPipStarted(this, playerId, activity)
        }
    }

    /**
     * The PiP fields are cleared only for the recorded fullscreen PiP id, but the close event is
     * sent for any id.
     */
    fun onFullscreenActivityExitedPip(playerId: String) {
        LogInstrumentation.d("VideoPlayerManager", "FullScreen activity exited PiP: $playerId")

        if (fullscreenPipPlayerId == playerId) {
            fullscreenPipPlayerId = null
            pipConfig = null
            isAnyPipActive = false
        }

        activity.runOnUiThread {
            sendFullscreenPipClosed(this, playerId)
        }
    }

    /**
     * Mirrors the host activity's PiP state. Leaving PiP while a regular PiP player is recorded
     * disposes that player and drops its session state, then notifies Flutter. After that, every
     * remaining player is told the new mode, and a failure for one player doesn't stop the rest.
     */
    fun onPipModeChanged(isInPipMode: Boolean) {
        LogInstrumentation.d("VideoPlayerManager", "PiP mode changed: $isInPipMode")

        isAnyPipActive = isInPipMode

        if (!isInPipMode && pipPlayerId != null) {
            val playerId = pipPlayerId!!

            LogInstrumentation.d("VideoPlayerManager", "User exited PiP, disposing: $playerId")

            players[playerId]?.dispose()
            players.remove(playerId)
            PlaybackSessions.clearState(playerId)

            pipPlayerId = null
            pipVideoUrl = null
            pipVideoPosition = 0
            pipConfig = null
            isAnyPipActive = false

            activity.runOnUiThread {
                sendPipClosed(this, playerId)
            }
        }

        players.values.forEach { player ->
            try {
                player.setPiPMode(isInPipMode)
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error updating PiP mode for player: ${e.message}")
            }
        }
    }

    fun configureQuickPlay() {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Configuring QuickPlay for fullscreen...")
            LogInstrumentation.d("VideoPlayerManager", "QuickPlay config should be set from Flutter side")
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error configuring QuickPlay: ${e.message}")
        }
    }

    /**
     * Ignored for any id other than the regular PiP player.
     */
    fun updatePipPosition(playerId: String, position: Long) {
        if (pipPlayerId == playerId) {
            pipVideoPosition = position
        }
    }

    /**
     * Also clears the fullscreen PiP fields when this id was the one in PiP.
     */
    fun unregisterFullscreenActivity(playerId: String) {
        LogInstrumentation.d("VideoPlayerManager", "Unregistering fullscreen activity: $playerId")
        fullscreenActivities.remove(playerId)

        if (fullscreenPipPlayerId == playerId) {
            fullscreenPipPlayerId = null
            pipConfig = null
            isAnyPipActive = false
        }
    }

    /**
     * Missing ids and configs appear as none. pipVideoUrl falls back to pipConfig's URL before
     * none.
     */
    fun getPlayerState(): Map<String, Any> {
        return mapOf(
            "totalPlayers" to players.size,
            "activePlayerId" to (activePlayerId ?: "none"),
            "pipPlayerId" to (pipPlayerId ?: "none"),
            "fullscreenPiPPlayerId" to (fullscreenPipPlayerId ?: "none"),
            "fullscreenActivitiesCount" to fullscreenActivities.size,
            "playerIds" to players.keys.toList(),
            "isInPiP" to activity.isInPictureInPictureMode,
            "isAnyPiPActive" to isAnyPipActive,
            "pipVideoUrl" to (pipVideoUrl ?: pipConfig?.streamUrl ?: "none"),
            "pipVideoPosition" to pipVideoPosition,
            "pipContentId" to (pipConfig?.contentId ?: "none"),
            "hasAds" to (pipConfig?.showAds ?: false),
            "adType" to (pipConfig?.adType ?: "none")
        )
    }

    /**
     * A second registration under the same id replaces the first. Entries leave through
     * killAllPip, unregisterFullscreenActivity or dispose.
     */
    fun registerFullscreenActivity(playerId: String, activity: FullScreenVideoActivity) {
        LogInstrumentation.d("VideoPlayerManager", "Registering fullscreen activity: $playerId")
        fullscreenActivities[playerId] = activity
    }

    /**
     * killAllPip runs first, while fullscreen activities are still registered, so they are closed
     * before the map is cleared. Each player is then disposed in its own try, so one failure
     * doesn't skip the rest.
     */
    fun dispose() {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Disposing VideoPlayerManager")

            killAllPip()

            players.values.forEach { player ->
                try {
                    player.dispose()
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error disposing player: ${e.message}")
                }
            }
            players.clear()

            fullscreenActivities.clear()

            activePlayerId = null
            pipPlayerId = null
            fullscreenPipPlayerId = null
            pipVideoUrl = null
            pipVideoPosition = 0
            pipConfig = null
            isAnyPipActive = false

        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error during dispose: ${e.message}")
        }
    }
}
