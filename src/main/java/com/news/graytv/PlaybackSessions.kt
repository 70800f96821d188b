/*
 * Tracks playback state for several ExoPlayer views in one process-wide object, keyed by a player
 * id string. savePlayerState creates or replaces an entry, carrying subtitle and start/completion
 * flags over from any earlier entry; most other setters change the entry in place and do nothing
 * when no entry exists for the id. Subtitle changes on one player are copied to every other stored
 * player and saved as a global flag in SharedPreferences, which needs init to have run first. A
 * repeating livestream timer per player reads the same entries to decide whether to fire its
 * callback or cancel itself, and clearState stops that timer before dropping the entry.
 */
package com.news.graytv

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

@Instrumented
object PlaybackSessions {

    /**
     * Besides holding the entries, this map is the lock for the save and subtitle methods, so each
     * read-merge-write in those runs as one step.
     */
    private val playerStates = ConcurrentHashMap<String, PlayerState>()
    /**
     * Holds at most one timer per id, because startLivestreamTimer cancels any earlier one before
     * storing a new one.
     */
    private val livestreamTimers = ConcurrentHashMap<String, Timer>()
    private val flagsByPlayer = ConcurrentHashMap<String, Boolean>()
    @Volatile
    private var appContext: Context? = null
    /**
     * One flag shared by all players; it starts muted and is muted again on every return to the
     * foreground.
     */
    @Volatile
    private var sessionMuted = true

    /**
     * Stores the application context rather than the caller's, and adds a new foreground observer
     * on each call.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppForegroundObserver())
    }

    private class AppForegroundObserver : DefaultLifecycleObserver {
        /**
         * Fires when the process moves to the foreground, so each visit starts muted whatever
         * setSessionMutedFor stored before.
         */
        override fun onStart(owner: LifecycleOwner) {
            sessionMuted = true
            LogInstrumentation.d("NativeVideoPlayerState", "App foregrounded - sessionMuted reset to true")
        }
    }

    /**
     * Has no effect until savePlayerState has created an entry for this id.
     */
    fun updatePlayback(playerId: String, position: Long, playing: Boolean) {
        playerStates[playerId]?.apply {
            currentPosition = position
            isPlaying = playing
        }
    }

    fun savePlayerState(playerId: String, player: ExoPlayer?, config: VideoConfig?) {
        val prefs = getPreferences()
        // Falls back to true when init has not run or the key was never written.
        val globalSubtitlesEnabled = prefs?.getBoolean("global_subtitles_enabled", true) ?: true

        synchronized(playerStates) {
            val existing = playerStates[playerId]
            // Fullscreen flags start fresh; subtitle and playback-progress flags carry over
            val merged = PlayerState(
                player = player,
                config = config,
                currentPosition = player?.currentPosition ?: existing?.currentPosition ?: 0L,
                isPlaying = player?.isPlaying ?: false,
                availableSubtitles = existing?.availableSubtitles ?: emptyList(),
                currentSubtitleTrack = existing?.currentSubtitleTrack,
                subtitlesEnabled = existing?.subtitlesEnabled ?: globalSubtitlesEnabled,
                subtitleOffset = existing?.subtitleOffset ?: 0L,
                hasStartedPlaying = existing?.hasStartedPlaying ?: false,
                videoStartEventSent = existing?.videoStartEventSent ?: false,
                isCompleted = existing?.isCompleted ?: false
            )
            // The entry is a new object, so a PlayerState reference taken earlier through
            // getPlayerState no longer sees later updates.
            playerStates[playerId] = merged
            LogInstrumentation.d("NativeVideoPlayerState", "Saved state for $playerId: subtitles=${merged.availableSubtitles.size}, enabled=${merged.subtitlesEnabled}")
        }
    }

    /**
     * Picks the first track only when none is chosen yet and subtitles are on; for example, tracks
     * [en, es] with no current track select en.
     */
    fun setAvailableSubtitles(playerId: String, subtitles: List<SubtitleTrack>) {
        playerStates[playerId]?.apply {
            availableSubtitles = subtitles
            if (currentSubtitleTrack == null && subtitles.isNotEmpty() && subtitlesEnabled) {
                currentSubtitleTrack = subtitles.first().id
            }
            LogInstrumentation.d("NativeVideoPlayerState", "Set available subtitles for $playerId: ${subtitles.size}")
        }
    }

    fun setSubtitleTrack(playerId: String, trackId: String?, enabled: Boolean) {
        // Asking to enable with a null track counts as disabling, so the saved flag is never true
        // without a chosen track.
        val actuallyEnabled = enabled && trackId != null
        // The other entries are copied into a list while holding the lock and changed after it is
        // released.
        val others = synchronized(playerStates) {
            playerStates[playerId]?.apply {
                currentSubtitleTrack = trackId
                subtitlesEnabled = actuallyEnabled
                LogInstrumentation.d("NativeVideoPlayerState", "Set subtitle track for $playerId: $trackId, enabled: $actuallyEnabled")
            }
            playerStates.filterKeys { it != playerId }.values.toList()
        }
        // Other players get the same on/off flag but not this track id; when enabling, each keeps
        // whatever track it already had.
        others.forEach {
            it.subtitlesEnabled = actuallyEnabled
            if (!actuallyEnabled) it.currentSubtitleTrack = null
        }
        // Saved so that a player created later through savePlayerState without an earlier entry
        // starts with this choice.
        val prefs = getPreferences()
        prefs?.edit()?.putBoolean("global_subtitles_enabled", actuallyEnabled)?.apply()
    }

    /**
     * Unlike setSubtitleTrack, enabling leaves the chosen tracks as they are, and disabling clears
     * them on every player.
     */
    fun setSubtitlesEnabled(playerId: String, enabled: Boolean) {
        val others = synchronized(playerStates) {
            playerStates[playerId]?.apply {
                subtitlesEnabled = enabled
                if (!enabled) currentSubtitleTrack = null
                LogInstrumentation.d("NativeVideoPlayerState", "Set subtitles enabled for $playerId: $enabled")
            }
            playerStates.filterKeys { it != playerId }.values.toList()
        }
        others.forEach {
            it.subtitlesEnabled = enabled
            if (!enabled) it.currentSubtitleTrack = null
        }
        getPreferences()?.edit()?.putBoolean("global_subtitles_enabled", enabled)?.apply()
    }

    fun getAvailableSubtitles(playerId: String): List<SubtitleTrack> = playerStates[playerId]?.availableSubtitles ?: emptyList()
    fun getCurrentSubtitleTrack(playerId: String): String? = playerStates[playerId]?.currentSubtitleTrack
    fun isGlobalSubtitlesEnabled(): Boolean = getPreferences()?.getBoolean("global_subtitles_enabled", true) ?: true
    /**
     * Uses the stored entry if there is one, otherwise the saved global flag.
     */
    fun isSubtitlesEnabled(playerId: String): Boolean = playerStates[playerId]?.subtitlesEnabled ?: isGlobalSubtitlesEnabled()

    fun getPlayerState(playerId: String): PlayerState? = playerStates[playerId]

    /**
     * wasInFullscreen is set only when leaving fullscreen (true to false) and stays set until
     * clearWasInFullscreen.
     */
    fun setFullscreen(playerId: String, inFullscreen: Boolean) {
        playerStates[playerId]?.apply {
            if (!inFullscreen && isInFullscreen) wasInFullscreen = true
            isInFullscreen = inFullscreen
        }
    }

    fun setDirectFullscreen(playerId: String, direct: Boolean) {
        playerStates[playerId]?.isDirectFullscreen = direct
    }

    fun clearWasInFullscreen(playerId: String) {
        playerStates[playerId]?.wasInFullscreen = false
    }

    /**
     * Stops the timer first; a task that still ran after removal would also cancel itself, because
     * a missing entry does not count as a livestream.
     */
    fun clearState(playerId: String) {
        LogInstrumentation.d("NativeVideoPlayerState", "Clearing state for: $playerId")
        stopLivestreamTimer(playerId)
        playerStates.remove(playerId)
    }

    fun markVideoStartSent(playerId: String) {
        playerStates[playerId]?.videoStartEventSent = true
        LogInstrumentation.d("NativeVideoPlayerState", "Video start event marked as sent for: $playerId")
    }

    fun markPlaybackStarted(playerId: String) {
        playerStates[playerId]?.hasStartedPlaying = true
    }

    fun markCompleted(playerId: String) {
        playerStates[playerId]?.isCompleted = true
    }

    /**
     * True only between markPlaybackStarted and markVideoStartSent; resetVideoState allows one
     * more start event.
     */
    fun shouldSendVideoStart(playerId: String): Boolean {
        val state = playerStates[playerId] ?: return false
        return state.hasStartedPlaying && !state.videoStartEventSent
    }

    fun resetVideoState(playerId: String) {
        playerStates[playerId]?.apply {
            hasStartedPlaying = false
            videoStartEventSent = false
            isCompleted = false
        }
        LogInstrumentation.d("NativeVideoPlayerState", "Reset video state for: $playerId")
    }

    fun isCompleted(playerId: String): Boolean = playerStates[playerId]?.isCompleted ?: false

    /**
     * The playerId is ignored; every player shares the same flag.
     */
    fun setSessionMutedFor(playerId: String, muted: Boolean) {
        sessionMuted = muted
    }

    fun isSessionMuted(playerId: String): Boolean = sessionMuted

    /**
     * The first tick comes 30 s after the call, then every 30 s at a fixed rate on the timer's own
     * background thread.
     */
    fun startLivestreamTimer(playerId: String, eventCallback: () -> Unit) {
        stopLivestreamTimer(playerId)
        val timer = Timer()
        timer.scheduleAtFixedRate(
            LivestreamTimerTask(playerId, eventCallback),
            30_000L,
            30_000L
        )
        livestreamTimers[playerId] = timer
        LogInstrumentation.d("NativeVideoPlayerState", "Started livestream timer for: $playerId")
    }

    fun stopLivestreamTimer(playerId: String) {
        livestreamTimers[playerId]?.apply {
            cancel()
            // Removed only while it is still this timer, so a timer started meanwhile stays.
            livestreamTimers.remove(playerId, this)
            LogInstrumentation.d("NativeVideoPlayerState", "Stopped livestream timer for: $playerId")
        }
    }

    /**
     * Returns null before init, which makes preference reads use their defaults and skips writes.
     */
    private fun getPreferences(): SharedPreferences? {
        return appContext?.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
    }

    data class PlayerState(
        var player: ExoPlayer?,
        var config: VideoConfig?,
        var currentPosition: Long = 0L,
        var isPlaying: Boolean = false,
        var isInFullscreen: Boolean = false,
        var wasInFullscreen: Boolean = false,
        var isDirectFullscreen: Boolean = false,
        var availableSubtitles: List<SubtitleTrack> = emptyList(),
        var currentSubtitleTrack: String? = null,
        var subtitlesEnabled: Boolean = true,
        var subtitleOffset: Long = 0L,
        var hasStartedPlaying: Boolean = false,
        var videoStartEventSent: Boolean = false,
        var isCompleted: Boolean = false
    )

    /**
     * Each task keeps only the id and reads the current entry on every tick, so it sees states
     * replaced by savePlayerState.
     */
    private class LivestreamTimerTask(
        private val playerId: String,
        private val eventCallback: () -> Unit
    ) : TimerTask() {

        // Fires the callback on the main thread while a livestream plays; stops once it completes or is no livestream
        override fun run() {

            val state = getPlayerState(playerId)
            // A paused livestream that is not completed matches neither branch, so the timer keeps
            // running without firing until playback resumes.
            if (state?.isPlaying == true &&
                state.config?.videoType == "Livestream" &&
                !state.isCompleted) {

                // The callback is posted to the main looper because run executes on the Timer
                // thread.
                Handler(Looper.getMainLooper()).post { eventCallback() }
            } else if (state?.isCompleted == true || state?.config?.videoType != "Livestream") {
                // Cancelling from inside run stops later ticks and removes the map entry only if
                // it is still this timer.
                stopLivestreamTimer(playerId)
            }
        }
    }
}
