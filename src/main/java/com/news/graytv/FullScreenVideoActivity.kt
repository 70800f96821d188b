/*
 * Plays one player id's stream in its own full-screen activity. onCreate reads the intent extras
 * and the stored session (config and position), registers with FullScreenManager and a broadcast
 * receiver, and builds the views. It then either plays a plain stream on a new ExoPlayer at once,
 * or authorizes QuickPlay content and builds that player in onAuthorizationSuccess. Both paths end
 * in attach, which hands the player to VideoPlayer.startPlayback. The mute and subtitle
 * controllers reach the player, engine and buttons through lambdas. Every exit goes through leave,
 * which runs once, saves the position and, unless the session is direct fullscreen, returns the
 * position to the inline player.
 */
package com.news.graytv

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.quickplay.vstb7.platform.model.ContentAuthorizationToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Plays a player id's stored stream full screen, from the position stored in PlaybackSessions.
 * Started by FullScreenManager for fullscreen QuickPlay content (directFullscreen) or by
 * VideoPlayer.onFullscreenRequested; on leaving, the position goes back to the inline player.
 */
@UnstableApi
@Instrumented
class FullScreenVideoActivity : Activity(), QuickplayAuthorizationManagerListener {
    /**
     * Empty when the intent carries no "playerId"; the receiver then closes for a
     * CLOSE_FULLSCREEN_PIP broadcast only when its target is missing or also empty.
     */
    private var playerId = ""
    private var config: VideoConfig? = null
    private var autoPlay = true
    /**
     * When true there is no inline player to go back to, so leave does not call
     * resumeFromPipDirect.
     */
    private var directFullscreen = false
    /**
     * The position the session stored before this activity started, 0 when there is none; used for
     * the first seek and as the position while no engine exists.
     */
    private var startPosition = 0L
    /**
     * Both are set together in attach and cleared in leave; while engine is null,
     * getCurrentPosition falls back to startPosition.
     */
    private var exoPlayer: ExoPlayer? = null
    private var engine: PlaybackEngine? = null
    /**
     * Set by the first call to leave, so closeActivity followed by onDestroy does not unregister
     * or release twice.
     */
    private var left = false
    /**
     * Launches on the main thread so the QuickPlay build can touch views; leave cancels it, so a
     * build still running when the activity ends never attaches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var playerView: PlayerView
    private lateinit var muteButton: ImageButton
    private lateinit var subtitleButton: ImageButton
    private lateinit var overlays: List<View>

    /**
     * Field initializers run before onCreate assigns the lateinit buttons, so both controllers get
     * lambdas and read the button, player and engine only when they act.
     */
    private val muteController = MuteController({ playerId }, { muteButton }, { engine }, null)
    private val subtitleController = SubtitleController(
        { playerId }, { exoPlayer }, { subtitleButton }, TAG, { config?.useQuickPlay == true },
        enabledAlpha = 1f, detectBroadCeaMime = true
    )

    /**
     * KILL_ALL_FULLSCREEN_ACTIVITIES and NEW_VIDEO_STARTING close every fullscreen activity.
     * CLOSE_FULLSCREEN_PIP closes only the activity whose playerId matches, or every one when the
     * broadcast names no player.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val target = intent.getStringExtra("playerId")
            if (intent.action != CLOSE_FULLSCREEN_PIP || target == null || target == playerId) closeActivity()
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            // Tracks appear some time after the player starts; once detection finishes, the
            // subtitle button shows according to the current PiP state and its alpha is updated.
            subtitleController.detectTracks {
                subtitleController.updateButtonVisibility(isInPictureInPictureMode, false)
                subtitleController.updateButtonAlpha()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerId = intent.getStringExtra("playerId") ?: ""
        autoPlay = intent.getBooleanExtra("autoPlay", true)
        directFullscreen = intent.getBooleanExtra("directFullscreen", false)
        // With no stored session, config stays null and the activity closes right after building
        // its views.
        val state = PlaybackSessions.getPlayerState(playerId)
        config = state?.config
        startPosition = state?.currentPosition ?: 0L
        PlaybackSessions.setDirectFullscreen(playerId, directFullscreen)
        FullScreenManager.getSingleton()?.registerFullscreenActivity(playerId, this)
        // Registered before the early close below, because leave always unregisters the receiver,
        // and unregistering a receiver that was never registered throws.
        registerReceiver(
            receiver,
            IntentFilter().apply { listOf(KILL_ALL_FULLSCREEN_ACTIVITIES, NEW_VIDEO_STARTING, CLOSE_FULLSCREEN_PIP).forEach(::addAction) },
            RECEIVER_NOT_EXPORTED
        )
        // The views are built before the config check so the lateinit views exist for every later
        // callback, even when the activity closes at once.
        setContentView(buildViews())

        val config = config ?: return closeActivity()
        LogInstrumentation.d(TAG, "Fullscreen for $playerId at $startPosition (direct: $directFullscreen)")
        // QuickPlay needs a non-blank content id; otherwise streamUrl plays directly.
        // Authorization answers later through onAuthorizationSuccess or onAuthorizationError. A
        // false return means no AuthorizationController exists yet, and it is reported like an
        // authorization error, which closes the activity.
        if (config.useQuickPlay && !config.contentId.isNullOrBlank()) {
            if (!VideoPlayer.authorize(config, this)) onAuthorizationError("QuickPlay is not configured", -1)
        } else {
            val player = ExoPlayer.Builder(this).build()
            player.setMediaItem(MediaItem.fromUri(config.streamUrl))
            player.prepare()
            playerView.player = player
            attach(player, ExoPlaybackEngine(player))
        }
    }

    private fun buildViews(): View {
        val config = config
        playerView = PlayerView(this)
        muteButton = VideoPlayer.playerButton(this, R.drawable.ic_volume_on, "mute") { muteController.toggleMute() }
        subtitleButton = VideoPlayer.playerButton(this, R.drawable.ic_subtitles, "subtitles") {
            subtitleController.toggleSubtitles({ subtitleController.updateButtonVisibility(true, false) })
        }
        subtitleButton.visibility = View.GONE
        val pipButton = VideoPlayer.playerButton(this, R.drawable.ic_pip, "pip") { enterPip() }
        // Without a config the PiP button stays hidden.
        pipButton.visibility = if (config?.showPiPButton == true) View.VISIBLE else View.GONE
        val info = TextView(this).apply {
            text = programText(config)
            setTextColor(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START
            )
        }
        // The button bar and the program text are hidden together in PiP and are handed to the
        // QuickPlay player as its overlay views.
        overlays = listOf(VideoPlayer.buttonBar(this, muteButton, subtitleButton, pipButton), info)
        return FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlays.forEach { addView(it) }
        }
    }

    /**
     * Example: contentName "News", callLetters "WXYZ", on-now title "Morning" ending "9:00" and a
     * blank on-next title give "News\nWXYZ\nOn now: Morning until 9:00"; blank parts are dropped,
     * with no empty lines.
     */
    private fun programText(config: VideoConfig?): String {
        if (config == null) return ""
        val onNow = config.onNowProgramTitle.takeIf { it.isNotBlank() }
            ?.let { "On now: $it" + if (config.onNowEndDate.isNotBlank()) " until ${config.onNowEndDate}" else "" }
        val onNext = config.onNextProgramTitle.takeIf { it.isNotBlank() }
            ?.let { "Next: $it" + if (config.onNextStartDate.isNotBlank()) " at ${config.onNextStartDate}" else "" }
        return listOf(config.contentName, config.callLetters, onNow, onNext).filterNot { it.isNullOrBlank() }.joinToString("\n")
    }

    /**
     * The fields are set before startPlayback because the controllers read exoPlayer and engine
     * through their lambdas while it runs.
     */
    private fun attach(player: ExoPlayer, engine: PlaybackEngine) {
        exoPlayer = player
        this.engine = engine
        player.addListener(playerListener)
        VideoPlayer.startPlayback(
            playerId, player, engine, subtitleController, muteController, config?.subtitleUrl, startPosition, autoPlay
        )
    }

    override fun onAuthorizationSuccess(token: ContentAuthorizationToken, consumptionType: String) {
        // A missing config leaves the token unused; this only happens after onCreate has already
        // closed the activity.
        val config = config ?: return
        scope.launch {
            val composable = VideoPlayer.createQuickPlayer(this@FullScreenVideoActivity, token, config, overlays, window.decorView)
            val raw = composable?.getRawPlayer() as? ExoPlayer
            if (composable == null || raw == null) {
                onAuthorizationError("Could not create the QuickPlay player", -1)
                return@launch
            }
            // The view shows a CompositePlayer over the raw ExoPlayer and the QuickPlay player,
            // while attach gets the raw ExoPlayer and a QuickPlayEngine over the QuickPlay player.
            playerView.player = CompositePlayer(raw, composable)
            attach(raw, QuickPlayEngine(composable))
        }
    }

    override fun onAuthorizationError(message: String, code: Int) {
        LogInstrumentation.e(TAG, "QuickPlay authorization failed for $playerId: $message ($code)")
        // The error reaches Dart on the manager's method channel with the same keys VideoPlayer
        // sends; without a manager it is only logged before closing.
        FullScreenManager.getSingleton()?.methodChannel?.invokeMethod(
            "onPlayerError", mapOf("playerId" to playerId, "error" to message, "errorCode" to code)
        )
        closeActivity()
    }

    /**
     * After leave has run, the engine is null, so this returns startPosition.
     */
    fun getCurrentPosition(): Long = engine?.currentPosition ?: startPosition

    /**
     * leave runs before finish so the position is saved and returned while the player still
     * exists.
     */
    fun closeActivity() {
        leave()
        finish()
    }

    private fun enterPip() {
        // The PiP window always uses a 16:9 aspect ratio, whatever the stream's size.
        enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app (for example with the home button) moves playback into PiP instead of
        // stopping it.
        enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // In PiP only the video shows; leaving PiP restores the controls and overlays, and the
        // manager is told either way.
        playerView.useController = !isInPictureInPictureMode
        overlays.forEach { it.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE }
        val manager = FullScreenManager.getSingleton() ?: return
        if (isInPictureInPictureMode) {
            manager.onFullscreenActivityEnteredPip(playerId, this)
        } else {
            manager.onFullscreenActivityExitedPip(playerId)
        }
    }

    override fun onDestroy() {
        leave()
        super.onDestroy()
    }

    /**
     * Runs once, however the activity ends: stores the position, lets go of the receiver, the
     * manager and the player, and hands the position to the inline player when there is one.
     */
    private fun leave() {
        if (left) return
        left = true
        // Read before the player is released below; afterwards only startPosition would remain.
        val position = getCurrentPosition()
        PlaybackSessions.updatePlayback(playerId, position, engine?.isPlaying ?: false)
        PlaybackSessions.setFullscreen(playerId, false)
        unregisterReceiver(receiver)
        // Cancelling here also drops a QuickPlay build still in progress, so it cannot attach to a
        // finished activity.
        scope.cancel()
        val manager = FullScreenManager.getSingleton()
        manager?.unregisterFullscreenActivity(playerId)
        exoPlayer?.release()
        exoPlayer = null
        engine = null
        // The position goes back only when FullScreenManager still holds an inline player for this
        // id and the session was not started directly in fullscreen.
        if (!directFullscreen && manager?.players?.containsKey(playerId) == true) {
            manager.resumeFromPipDirect(playerId, position)
        }
    }

    companion object {
        private const val TAG = "FullScreenVideoActivity"
        const val KILL_ALL_FULLSCREEN_ACTIVITIES = "KILL_ALL_FULLSCREEN_ACTIVITIES"
        const val NEW_VIDEO_STARTING = "NEW_VIDEO_STARTING"
        const val CLOSE_FULLSCREEN_PIP = "CLOSE_FULLSCREEN_PIP"
    }
}
