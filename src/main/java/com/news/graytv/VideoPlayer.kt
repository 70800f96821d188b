/*
 * Runs the inline player for one Flutter player id. playWithConfigAt releases any earlier player,
 * stores the config in PlaybackSessions, and then either builds an ExoPlayer through
 * AdPlaybackController and starts it at once, or asks the shared AuthorizationController to
 * authorize QuickPlay content; on success, buildQuickPlayer creates that player. Both paths meet
 * in startEngine, which records the player, starts it through the shared startPlayback, and starts
 * a livestream timer where it applies. One Player.Listener keeps PlaybackSessions up to date and
 * reports start, end, errors and ad breaks to Dart; releasePlayers undoes all of this before each
 * new config and in dispose.
 */
package com.news.graytv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.quickplay.vstb7.platform.model.ContentAuthorizationToken
import com.quickplay.vstb7.player.ComposablePlayer
import com.quickplay.vstb7.player.ad.AdEventListener
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The inline player of one Flutter player id: its view (a PlayerView with mute, subtitle and PiP
 * buttons) and its playback, either a plain stream on an ExoPlayer (with IMA ads when the config
 * asks) or QuickPlay content, authorized first and then played through the QuickPlay player.
 * Events go to Dart on the method channel with the player id.
 */
@UnstableApi
@Instrumented
class VideoPlayer(
    private val activity: Activity,
    private val playerId: String,
    private val methodChannel: MethodChannel
) : QuickplayAuthorizationManagerListener {

    /**
     * Null until setFullScreenManager runs; until then the PiP button and pauseForBackground's
     * position update do nothing.
     */
    private var manager: FullScreenManager? = null
    private var config: VideoConfig? = null
    private var exoPlayer: ExoPlayer? = null
    private var quickPlayer: ComposablePlayer? = null
    /**
     * exoPlayer and engine are set together in startEngine and cleared together in releasePlayers;
     * quickPlayer is set only for QuickPlay content.
     */
    private var engine: PlaybackEngine? = null
    /**
     * Given to playWithConfigAt; used as the first seek target, and as the position while no
     * engine exists.
     */
    private var startPosition = 0L
    private var adPending = false
    private var inPip = false
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; dispose cancels the scope,
     * which stops a QuickPlay build that is still pending.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val adController = AdPlaybackController(activity, { playerId }, methodChannel)

    private val playerView = PlayerView(activity).apply {
        setFullscreenButtonClickListener { onFullscreenRequested() }
    }
    /**
     * These click lambdas refer to controllers declared further down; they only run on a click,
     * after construction has finished.
     */
    private val muteButton: ImageButton = playerButton(activity, R.drawable.ic_volume_on, "mute") { muteController.toggleMute() }
    private val subtitleButton: ImageButton = playerButton(activity, R.drawable.ic_subtitles, "subtitles") { toggleSubtitles() }
    private val pipButton: ImageButton = playerButton(activity, R.drawable.ic_pip, "pip") { manager?.enterPip(playerId, NoOpResult()) }
    private val container = FrameLayout(activity).apply {
        setBackgroundColor(Color.BLACK)
        addView(playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(buttonBar(activity, muteButton, subtitleButton, pipButton))
    }

    /**
     * The lambdas read the current engine, player and button each time, so the controllers follow
     * whichever player startEngine installed last.
     */
    private val muteController = MuteController({ playerId }, { muteButton }, { engine }, null)
    private val subtitleController = SubtitleController(
        { playerId }, { exoPlayer }, { subtitleButton }, TAG, { config?.useQuickPlay == true }
    )

    private val playerListener = object : Player.Listener {
        // Every play or pause change saves the position and playing state; the video-start event
        // is sent only when PlaybackSessions allows it, and is marked as sent before the event
        // goes out.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            PlaybackSessions.updatePlayback(playerId, getCurrentPosition(), isPlaying)
            if (!isPlaying) return
            PlaybackSessions.markPlaybackStarted(playerId)
            if (PlaybackSessions.shouldSendVideoStart(playerId)) {
                PlaybackSessions.markVideoStartSent(playerId)
                sendEvent("onVideoStart", emptyMap())
            }
        }

        // Seeks and other jumps save the new position right away, without waiting for the next
        // play state change.
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            PlaybackSessions.updatePlayback(playerId, newPosition.positionMs, exoPlayer?.isPlaying ?: false)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Only STATE_ENDED counts; the session is marked completed before Dart hears about it.
            if (playbackState != Player.STATE_ENDED) return
            PlaybackSessions.markCompleted(playerId)
            sendEvent("onVideoCompleted", emptyMap())
        }

        override fun onPlayerError(error: PlaybackException) {
            // A null message is reported as "Playback error", with the exception's error code.
            sendError(error.message ?: "Playback error", error.errorCode)
        }

        override fun onTracksChanged(tracks: Tracks) {
            subtitleController.detectTracks(SubtitleTracksDetectedRef(this@VideoPlayer))
        }
    }

    /**
     * Server-side ad breaks of QuickPlay content keep adPending true for the length of the break
     * and report its start and end as "ssai" ads.
     */
    private val quickPlayAdListener = object : AdEventListener {
        override fun onAdBreakStarted() {
            adPending = true
            sendEvent("onAdStarted", mapOf("adType" to "ssai"))
        }

        override fun onAdBreakEnded() {
            adPending = false
            sendEvent("onAdCompleted", mapOf("adType" to "ssai"))
        }
    }

    init {
        // The subtitle button shows only once tracks are detected, and the PiP button only once a
        // config allows it; the mute icon already shows the session's stored mute state.
        subtitleButton.visibility = View.GONE
        pipButton.visibility = View.GONE
        muteController.updateMuteIcon(PlaybackSessions.isSessionMuted(playerId))
    }

    fun setFullScreenManager(manager: FullScreenManager) {
        this.manager = manager
    }

    fun getContainer(): FrameLayout = container

    fun playWithConfig(config: VideoConfig) = playWithConfigAt(config, 0L)

    /**
     * Replaces whatever played before. QuickPlay content starts once it is authorized (see
     * onAuthorizationSuccess); a plain stream starts at once.
     */
    fun playWithConfigAt(config: VideoConfig, position: Long) {
        LogInstrumentation.d(TAG, "Playing for $playerId at $position: ${config.contentId ?: config.streamUrl}")
        // Released first so the old player's listeners, ad listener and livestream timer cannot
        // report on behalf of the new content.
        releasePlayers()
        this.config = config
        startPosition = position
        pipButton.visibility = if (config.showPiPButton && !inPip) View.VISIBLE else View.GONE
        // Saved with no player yet so the session has the config during QuickPlay authorization;
        // startEngine saves it again with the player.
        PlaybackSessions.savePlayerState(playerId, null, config)
        PlaybackSessions.resetVideoState(playerId)

        // This returns before any player exists; playback starts later from
        // onAuthorizationSuccess, or an onPlayerError goes to Dart when no AuthorizationController
        // exists.
        if (config.useQuickPlay && !config.contentId.isNullOrBlank()) {
            if (!authorize(config, this)) sendError("QuickPlay is not configured", -1)
            return
        }
        // The ad callback's second argument keeps adPending in step with client-side ad playback.
        val player = adController.createAdPlayer(
            playerView, config, playerListener, PlaybackSessions.isSessionMuted(playerId)
        ) { _, isAdPlaying -> adPending = isAdPlaying }
        adController.prepareMediaItem(player, adController.createMediaItem(Uri.parse(config.streamUrl), config.showAds), config.showAds)
        player.prepare()
        startEngine(player, ExoPlaybackEngine(player), config)
    }

    override fun onAuthorizationSuccess(token: ContentAuthorizationToken, consumptionType: String) {
        val config = config ?: return
        // The work runs on the main scope, so dispose cancels it if the player goes away during
        // the build.
        scope.launch { AuthorizationCoroutine(this@VideoPlayer, token, config).run() }
    }

    override fun onAuthorizationError(message: String, code: Int) {
        LogInstrumentation.e(TAG, "QuickPlay authorization failed for $playerId: $message ($code)")
        // Dart receives the authorization message and code unchanged in onPlayerError.
        sendError(message, code)
    }

    /**
     * Builds the QuickPlay player for authorized content and plays it in this player's view.
     */
    suspend fun buildQuickPlayer(token: ContentAuthorizationToken?, config: VideoConfig) {
        val composable = token?.let {
            // A null token, a missing controller or factory, or a non-ExoPlayer raw player all end
            // in the same error event.
            createQuickPlayer(activity, it, config, listOf(muteButton, subtitleButton, pipButton), container)
        }
        val raw = composable?.getRawPlayer() as? ExoPlayer
        if (composable == null || raw == null) {
            sendError("Could not create the QuickPlay player", -1)
            return
        }
        quickPlayer = composable
        // The raw ExoPlayer gets the same listener as plain streams, so start, end and error
        // events work the same for QuickPlay content.
        raw.addListener(playerListener)
        playerView.player = CompositePlayer(raw, composable)
        adController.registerAdListener(composable, quickPlayAdListener)
        startEngine(raw, QuickPlayEngine(composable), config)
    }

    private fun startEngine(player: ExoPlayer, engine: PlaybackEngine, config: VideoConfig) {
        // Assigned before startPlayback, because the controllers read these fields through their
        // lambdas while it runs.
        exoPlayer = player
        this.engine = engine
        PlaybackSessions.savePlayerState(playerId, player, config)
        startPlayback(playerId, player, engine, subtitleController, muteController, config.subtitleUrl, startPosition, config.autoPlay)
        // Only a videoType of exactly "Livestream" starts the tick timer, which sends the current
        // position with each tick; releasePlayers and stopPlayback stop it.
        if (config.videoType == "Livestream") {
            PlaybackSessions.startLivestreamTimer(playerId) {
                sendEvent("onLivestreamTick", mapOf("position" to getCurrentPosition()))
            }
        }
    }

    fun onSubtitleTracksDetected(tracks: List<SubtitleTrack>) {
        subtitleController.updateButtonVisibility(inPip, false)
        subtitleController.updateButtonAlpha()
        // Example: for tracks [a, b], a stored "b" enables b, while a stored "x" or none enables
        // a; with no tracks, or with subtitles off for the session, only the button is updated.
        if (tracks.isEmpty() || !PlaybackSessions.isSubtitlesEnabled(playerId)) return
        val stored = PlaybackSessions.getCurrentSubtitleTrack(playerId)
        subtitleController.enableTrack(tracks.firstOrNull { it.id == stored }?.id ?: tracks.first().id)
    }

    private fun toggleSubtitles() {
        subtitleController.toggleSubtitles(
            onNoTracksAvailable = { subtitleController.updateButtonVisibility(true, false) },
            onManualToggle = { subtitleController.updateButtonVisibility(inPip, true) },
            onTracksDetected = SubtitleTracksDetectedRef2(this)
        )
    }

    fun getCurrentPosition(): Long = engine?.currentPosition ?: startPosition

    /**
     * Ads pause too; the position is saved as not playing and passed to the manager for a later
     * PiP resume.
     */
    fun pauseForBackground() {
        engine?.pause()
        adController.pauseAds()
        val position = getCurrentPosition()
        PlaybackSessions.updatePlayback(playerId, position, false)
        manager?.updatePipPosition(playerId, position)
    }

    fun stopPlayback() {
        // The engine is kept, so resumeOrPlay can prepare the same player again.
        engine?.stop()
        PlaybackSessions.stopLivestreamTimer(playerId)
    }

    /**
     * Plays again. A stopped or ended player is prepared first; a livestream, or an ended
     * stream, starts again from its default position (the live edge for a livestream).
     */
    fun resumeOrPlay() {
        val player = exoPlayer ?: return
        // Examples: a stopped VOD stream is prepared again at its current position; a stopped
        // livestream first jumps to the live edge; an ended stream starts over; a ready or
        // buffering player only plays. Without a player nothing happens.
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            if (config?.videoType == "Livestream" || player.playbackState == Player.STATE_ENDED) {
                player.seekToDefaultPosition()
            }
            player.prepare()
        }
        engine?.play()
    }

    fun seekTo(positionMs: Long) {
        engine?.seekTo(positionMs)
    }

    fun setVolume(volume: Float) {
        engine?.setVolume(volume)
    }

    fun skipAd() = adController.skipAd()

    /** True from an ad's start until it ends, is skipped or fails. */
    fun isAdPending(): Boolean = adPending

    /** In PiP only the video shows: no controls, no buttons. */
    fun setPiPMode(inPip: Boolean) {
        this.inPip = inPip
        playerView.useController = !inPip
        muteButton.visibility = if (inPip) View.GONE else View.VISIBLE
        // The PiP button comes back after PiP only when the config allows it.
        pipButton.visibility = if (!inPip && config?.showPiPButton == true) View.VISIBLE else View.GONE
        subtitleController.updateButtonVisibility(inPip, false)
    }

    /** Adds and selects the subtitle file at [subtitleUrl]; null turns subtitles off. */
    fun selectSubtitleOrHide(subtitleUrl: String?) {
        if (subtitleUrl == null) {
            subtitleController.disableSubtitles()
            return
        }
        subtitleController.addExternalSubtitle(subtitleUrl, true)
        // The added file always uses the fixed EXTERNAL_SUBTITLE_ID, so a later file takes the
        // same id.
        subtitleController.enableTrack(EXTERNAL_SUBTITLE_ID)
    }

    /**
     * Hands the stream to FullScreenVideoActivity at the current position; the activity gives
     * the position back when it closes (FullScreenManager.resumeFromPipDirect).
     */
    fun onFullscreenRequested() {
        // Read before the pause below, so the fullscreen activity autoplays only when the inline
        // player was playing or about to play.
        val playWhenReady = exoPlayer?.playWhenReady ?: false
        PlaybackSessions.updatePlayback(playerId, getCurrentPosition(), playWhenReady)
        PlaybackSessions.setFullscreen(playerId, true)
        // Paused so the inline player does not keep playing behind the fullscreen activity.
        engine?.pause()
        activity.startActivity(
            Intent(activity, FullScreenVideoActivity::class.java)
                .putExtra("playerId", playerId)
                .putExtra("autoPlay", playWhenReady)
                .putExtra("directFullscreen", false)
        )
    }

    fun dispose() {
        releasePlayers()
        scope.cancel()
        // The shared controller keeps one listener; it is cleared only when it is still this
        // player, since a later authorize call from another player may have replaced it.
        MyApplication.getInstance().authorizationController?.let { if (it.listener === this) it.listener = null }
        (container.parent as? ViewGroup)?.removeView(container)
    }

    private fun releasePlayers() {
        // For QuickPlay content, exoPlayer is its raw player, so the release below also covers it.
        quickPlayer?.let {
            adController.unregisterAdListener(it, quickPlayAdListener)
            it.stop()
        }
        quickPlayer = null
        exoPlayer?.let {
            // The listener comes off before release so a released player cannot send events for
            // this id.
            it.removeListener(playerListener)
            it.release()
        }
        exoPlayer = null
        engine = null
        playerView.player = null
        adController.release()
        adPending = false
        PlaybackSessions.stopLivestreamTimer(playerId)
    }

    private fun sendEvent(method: String, values: Map<String, Any?>) {
        // Method channel calls are made on the UI thread; a failing call is logged and not thrown
        // back to the player callback that triggered it.
        activity.runOnUiThread {
            try {
                // playerId comes first in the map, so a "playerId" key in values would replace it.
                methodChannel.invokeMethod(method, mapOf("playerId" to playerId) + values)
            } catch (e: Exception) {
                LogInstrumentation.e(TAG, "Error sending $method: ${e.message}")
            }
        }
    }

    /**
     * Dart always gets "error" and "errorCode"; -1 is used for errors raised here rather than by
     * the player.
     */
    private fun sendError(message: String, code: Int) = sendEvent("onPlayerError", mapOf("error" to message, "errorCode" to code))

    companion object {
        private const val TAG = "VideoPlayer"
        private const val EXTERNAL_SUBTITLE_ID = "external_subtitle"

        // Also used by FullScreenVideoActivity, so both screens build their buttons the same way.
        fun playerButton(context: Context, icon: Int, description: String, onClick: () -> Unit): ImageButton =
            ImageButton(context).apply {
                setImageResource(icon)
                contentDescription = description
                setBackgroundColor(Color.TRANSPARENT)
                setOnClickListener { onClick() }
            }

        /** The buttons in a row at the top right of the player. */
        fun buttonBar(context: Context, vararg buttons: View) = LinearLayout(context).apply {
            buttons.forEach { addView(it) }
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
            )
        }

        // Any videoType other than "Livestream", including null, is treated as VOD.
        fun consumptionType(config: VideoConfig) = if (config.videoType == "Livestream") "LIVE" else "VOD"

        /** Asks the app's AuthorizationController to authorize the config's content for [listener]; false before QuickPlay is configured. */
        fun authorize(config: VideoConfig, listener: QuickplayAuthorizationManagerListener): Boolean {
            val controller = MyApplication.getInstance().authorizationController ?: return false
            // The listener is set before the request, so the result reaches this caller; a later
            // call from another player replaces it. A null contentId or catalogType is sent as an
            // empty string.
            controller.listener = listener
            controller.authorizeContent(config.contentId ?: "", consumptionType(config), config.catalogType ?: "", "HLS")
            return true
        }

        /** The app's QuickPlay player for [token], or null when QuickPlay is not configured or the player fails. */
        suspend fun createQuickPlayer(
            activity: Activity,
            token: ContentAuthorizationToken,
            config: VideoConfig,
            overlayViews: List<View>,
            overlayRoot: View
        ): ComposablePlayer? {
            val app = MyApplication.getInstance()
            val authorizer = app.authorizationController?.platformAuthorizer ?: return null
            // A config without contentId falls back to the token's content id.
            return app.playerFactory?.createPlayer(
                token, config.contentId ?: token.contentID, consumptionType(config), activity, authorizer, overlayViews, overlayRoot
            )
        }

        /**
         * A new player's common start: an external subtitle file, the stored subtitle choice and
         * the session's mute, then the position, and play when [autoPlay].
         */
        fun startPlayback(
            playerId: String,
            player: ExoPlayer,
            engine: PlaybackEngine,
            subtitles: SubtitleController,
            mute: MuteController,
            subtitleUrl: String?,
            position: Long,
            autoPlay: Boolean
        ) {
            // The external file is added before the stored preference is applied, so the
            // preference can pick it; the seek happens before play, so playback begins at the
            // position.
            subtitleUrl?.let { subtitles.addExternalSubtitle(it, true) }
            subtitles.applyStoredPreference(player)
            mute.setMuted(PlaybackSessions.isSessionMuted(playerId))
            engine.seekTo(position)
            if (autoPlay) engine.play()
        }
    }
}
