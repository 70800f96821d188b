/*
 * Manages text-track selection for an ExoPlayer and keeps per-player subtitle state in
 * PlaybackSessions, keyed by the id from playerIdProvider. detectTracks scans the player's text
 * groups into SubtitleTrack entries and stores them. enableTrack, disableSubtitles and
 * toggleSubtitles then read that stored list, change the player's track selection parameters,
 * record the choice and refresh the subtitle button's alpha. The player, button and id come from
 * provider lambdas on every call, so each call uses whatever the caller currently supplies. After
 * an embedded track is enabled, delayed main-thread checks re-apply text parameters, and a gate
 * lambda read at run time guards each check.
 */
package com.news.graytv

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * enabledAlpha and disabledAlpha are used by updateButtonAlpha, and detectBroadCeaMime widens
 * caption detection in detectTracks. The three retry gates control the delayed verification and
 * forcing that enableTrack schedules.
 */
@Instrumented
class SubtitleController(
    private val playerIdProvider: () -> String?,
    private val activePlayerProvider: () -> ExoPlayer?,
    private val subtitleButtonProvider: () -> ImageButton?,
    private val logTag: String,
    private val isUsingQuickPlayProvider: () -> Boolean,
    private val enabledAlpha: Float = 0.8f,
    private val disabledAlpha: Float = 0.5f,
    private val extraEnabledGateProvider: () -> Boolean = { true },
    private val detectBroadCeaMime: Boolean = false,
    private val verifyRetryGate: () -> Boolean = { true },
    private val forceRetryLoopGate: () -> Boolean = { false },
    private val forceRetryTickGate: () -> Boolean = { true }
) {
    // Reads the stored list for the current player id and does not scan the player; with no id it
    // returns an empty list.
    fun getAvailableTracks(): List<SubtitleTrack> {
        val id = playerIdProvider() ?: return emptyList()
        return PlaybackSessions.getAvailableSubtitles(id)
    }

    fun applyStoredPreference(player: ExoPlayer) {
        try {
            val id = playerIdProvider()
            // A missing id counts as disabled, so text tracks are switched off.
            val isEnabled = id?.let { PlaybackSessions.isSubtitlesEnabled(it) } ?: false
            // When subtitles are off, the whole text type is disabled. When they are on,
            // undetermined-language tracks are allowed, so the player can pick an en or und track
            // without a specific override.
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !isEnabled)
                .setSelectUndeterminedTextLanguage(isEnabled)
                .setPreferredTextLanguages("en", "und")
                .build()
            updateButtonAlpha()
            LogInstrumentation.d(logTag, "Applied stored subtitle preference: enabled=$isEnabled")
        } catch (e: Exception) {
            LogInstrumentation.e(logTag, "Error applying stored subtitle preference: ${e.message}")
        }
    }

    fun detectTracks(onDetected: (List<SubtitleTrack>) -> Unit) {
        // Without a player id, nothing is stored and onDetected is never called.
        val id = playerIdProvider() ?: return
        val tracks = mutableListOf<SubtitleTrack>()
        val player = activePlayerProvider()
        // A null player still reaches the store call below, which replaces any earlier list with
        // an empty one.
        player?.let { p ->
            val currentTracks = p.currentTracks
            // i counts all groups, not only text groups, because enableTrack later uses it to
            // index currentTracks.groups directly.
            for (i in 0 until currentTracks.groups.size) {
                val group = currentTracks.groups[i]
                if (group.type == C.TRACK_TYPE_TEXT) {
                    for (j in 0 until group.length) {
                        val format = group.getTrackFormat(j)
                        // The id encodes group and position, so the second track of the fourth
                        // group becomes track_3_1, which enableTrack parses back.
                        val trackId = "track_${i}_$j"
                        val language = format.language ?: "und"
                        val mimeType = format.sampleMimeType ?: "text/vtt"

                        // The broad check also treats any MIME type containing 608 or 708 as
                        // captions, while the narrow check looks only for cea.
                        val isCaptions = if (detectBroadCeaMime) {
                            mimeType.contains("cea") || mimeType.contains("608") || mimeType.contains("708") ||
                                mimeType == "application/cea-608" ||
                                mimeType == "application/cea-708" ||
                                mimeType.contains("x-cea")
                        } else {
                            mimeType.contains("cea")
                        }

                        // Fallback labels work like this: captions get CC plus a 1-based index
                        // (j=0 gives CC1), a known language is upper-cased (en gives EN), and
                        // anything else gets Track plus the index.
                        val label = format.label ?: run {
                            if (isCaptions) {
                                "CC${j + 1}"
                            } else if (language != "und") {
                                language.uppercase()
                            } else {
                                "Track ${j + 1}"
                            }
                        }
                        // The first track of every text group is marked default, so several tracks
                        // can carry the flag. url stays empty because the track is part of the
                        // stream.
                        val track = SubtitleTrack(
                            id = trackId,
                            url = "",
                            language = language,
                            label = label,
                            mimeType = mimeType,
                            isDefault = j == 0,
                            isEmbedded = true
                        )
                        tracks.add(track)
                        LogInstrumentation.d(logTag, "Found track $trackId: $label, mimeType: $mimeType")
                    }
                }
            }
        }
        // The list is stored before the callback, so getAvailableTracks already returns it while
        // onDetected runs.
        PlaybackSessions.setAvailableSubtitles(id, tracks)
        LogInstrumentation.d(logTag, "Detected ${tracks.size} subtitle tracks for $id")
        onDetected(tracks)
    }

    fun updateButtonVisibility(hideButton: Boolean, isUserManualToggle: Boolean) {
        val subtitleTracks = getAvailableTracks()
        // hideButton wins. A manual toggle keeps the button shown even with no tracks; otherwise
        // the button shows only when stored tracks exist.
        val shouldBeVisible = if (hideButton) false else if (!isUserManualToggle) {
            subtitleTracks.isNotEmpty()
        } else {
            true
        }
        // GONE, unlike INVISIBLE, also releases the button's layout space.
        subtitleButtonProvider()?.visibility = if (shouldBeVisible) View.VISIBLE else View.GONE
    }

    fun updateButtonAlpha() {
        val id = playerIdProvider() ?: return
        // The enabled alpha needs both the stored flag and extraEnabledGateProvider; if either is
        // false, the button gets the dimmed alpha.
        subtitleButtonProvider()?.alpha =
            if (PlaybackSessions.isSubtitlesEnabled(id) && extraEnabledGateProvider()) enabledAlpha else disabledAlpha
    }

    fun disableSubtitles(onDone: (() -> Unit)? = null) {
        try {
            // Only the text type is disabled here, so any text override set by enableTrack stays
            // in the parameters.
            activePlayerProvider()?.trackSelectionParameters?.let {
                activePlayerProvider()?.trackSelectionParameters = it
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            }
            // Storing a null track with enabled=false makes the next toggleSubtitles start again
            // from the first track.
            playerIdProvider()?.let { id ->
                PlaybackSessions.setSubtitleTrack(id, null, false)
            }
            // onDone runs inside the try and before the alpha refresh, so an exception it throws
            // skips the refresh and is logged below.
            onDone?.invoke()
            updateButtonAlpha()
            LogInstrumentation.d(logTag, "Disabled subtitles for ${playerIdProvider()}")
        } catch (e: Exception) {
            LogInstrumentation.e(logTag, "Error disabling subtitles: ${e.message}")
        }
    }

    fun enableTrack(trackId: String) {
        try {
            // Only ids in the stored list are accepted, and when ids repeat, the first match wins.
            val track = getAvailableTracks().find { it.id == trackId }
            if (track == null) {
                LogInstrumentation.e(logTag, "Subtitle track not found: $trackId")
                return
            }
            LogInstrumentation.d(logTag, "Enabling track: ${track.label} (${track.mimeType})")
            // Non-embedded tracks skip player configuration entirely and are only recorded as the
            // current track below.
            if (track.isEmbedded) {
                // Embedded track ids have the form "track_<group>_<index>"
                val parts = trackId.removePrefix("track_").split("_")
                // A malformed id or a null player leaves the player untouched, but the track is
                // still recorded as enabled below.
                if (parts.size == 2) {
                    val groupIndex = parts[0].toIntOrNull()
                    val trackIndex = parts[1].toIntOrNull()
                    if (groupIndex != null && trackIndex != null) {
                        val player = activePlayerProvider()
                        if (player != null) {
                            // groupIndex indexes the player's current groups. If they changed
                            // since detection, an out-of-range index throws, the exception is
                            // caught below, and the session is not updated. The override pins the
                            // exact group and track, and zero ignored flags means no text
                            // selection flag is skipped.
                            val parametersBuilder = player.trackSelectionParameters
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setSelectUndeterminedTextLanguage(true)
                                .setIgnoredTextSelectionFlags(0)
                                .setPreferredTextLanguages("en", "und", "")
                                .setOverrideForType(TrackSelectionOverride(player.currentTracks.groups[groupIndex].mediaTrackGroup, trackIndex))
                            val newParameters = parametersBuilder.build()
                            player.trackSelectionParameters = newParameters
                            LogInstrumentation.d(logTag, "Track selection parameters applied")
                            // The check is posted for 500 ms later on the main looper, and its
                            // gate is read when it fires, not now.
                            Handler(Looper.getMainLooper()).postDelayed({ retryVerifyIfNeeded(player) }, 500)
                            // Each forced pass at 1, 2 and 3 seconds clears text overrides,
                            // replacing the exact track pinned above with language-based
                            // selection.
                            if (forceRetryLoopGate()) {
                                listOf(1000L, 2000L, 3000L).forEach { delay ->
                                    Handler(Looper.getMainLooper()).postDelayed({ retryForceIfNeeded(player) }, delay)
                                }
                            }
                            LogInstrumentation.d(logTag, "Enabled embedded subtitle track: ${track.label}")
                        } else {
                            LogInstrumentation.e(logTag, "Player is null, cannot enable track")
                        }
                    }
                }
            }
            // This is reached for every found track unless an exception occurs, whether or not the
            // player was reconfigured.
            playerIdProvider()?.let { id ->
                PlaybackSessions.setSubtitleTrack(id, trackId, true)
            }
            updateButtonAlpha()
        } catch (e: Exception) {
            LogInstrumentation.e(logTag, "Error enabling subtitle track: ${e.message}")
            e.printStackTrace()
        }
    }

    // The gate is evaluated when the posted check fires, so changing it in the meantime suppresses
    // the pending verification.
    private fun retryVerifyIfNeeded(player: ExoPlayer) {
        if (verifyRetryGate()) {
            verifyTextTrackEnabled(player)
        }
    }

    // The gate is checked once per scheduled tick, so each of the three forced passes can be
    // suppressed on its own.
    private fun retryForceIfNeeded(player: ExoPlayer) {
        if (forceRetryTickGate()) {
            forceTextTrackParameters(player)
        }
    }

    fun addExternalSubtitle(subtitleUrl: String, persistTrack: Boolean) {
        try {
            // A media item with a local configuration URI is required; without one, nothing
            // changes.
            val currentUri = activePlayerProvider()?.currentMediaItem?.localConfiguration?.uri
            if (currentUri == null) {
                LogInstrumentation.w(logTag, "No current media item to add subtitles to")
                return
            }
            val subtitleUri = Uri.parse(subtitleUrl)
            val subtitleConfiguration = MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage("en")
                .setLabel("External Subtitles")
                .build()
            // The replacement item carries only the current URI and this one SubRip configuration.
            // Other properties of the old item are not copied, and any earlier external subtitle
            // is dropped.
            val mediaItem = MediaItem.Builder()
                .setUri(currentUri)
                .setSubtitleConfigurations(listOf(subtitleConfiguration))
                .build()
            // Position and play state are read before setMediaItem, then restored after prepare by
            // seeking and setting playWhenReady.
            val currentPosition = activePlayerProvider()?.currentPosition ?: 0L
            val wasPlaying = activePlayerProvider()?.isPlaying ?: false
            activePlayerProvider()?.apply {
                setMediaItem(mediaItem)
                prepare()
                seekTo(currentPosition)
                playWhenReady = wasPlaying
            }
            LogInstrumentation.d(logTag, "Set external subtitle: $subtitleUrl")
            if (persistTrack) {
                // Each persisted call appends another entry with the fixed id external_subtitle,
                // so repeated calls create duplicates and enableTrack then picks the first one.
                playerIdProvider()?.let { key ->
                    val newTrack = SubtitleTrack(
                        id = "external_subtitle",
                        url = subtitleUrl,
                        language = "en",
                        label = "External Subtitles",
                        mimeType = MimeTypes.APPLICATION_SUBRIP,
                        isDefault = false,
                        isEmbedded = false
                    )
                    val updatedTracks = getAvailableTracks().toMutableList().apply { add(newTrack) }
                    PlaybackSessions.setAvailableSubtitles(key, updatedTracks)
                    // Because this track is not embedded, enableTrack here only records it as
                    // current and refreshes the alpha.
                    if (PlaybackSessions.isSubtitlesEnabled(key)) {
                        enableTrack("external_subtitle")
                    }
                }
            }
        } catch (e: Exception) {
            LogInstrumentation.e(logTag, "Error setting external subtitles: ${e.message}")
        }
    }

    fun verifyTextTrackEnabled(player: ExoPlayer) {
        try {
            val currentTracks = player.currentTracks
            for (i in 0 until currentTracks.groups.size) {
                val group = currentTracks.groups[i]
                // Any selected text group counts as success, not necessarily the group enableTrack
                // chose.
                if (group.type == C.TRACK_TYPE_TEXT && group.isSelected) {
                    LogInstrumentation.d(logTag, "Text track IS enabled in group $i")
                    LogInstrumentation.d(logTag, "Captions successfully enabled")
                    return
                }
            }
            LogInstrumentation.w(logTag, "Text track NOT enabled, retrying...")
            // When no text group is selected, this falls back to language preferences with all
            // text overrides cleared.
            forceTextTrackParameters(player)
        } catch (e: Exception) {
            LogInstrumentation.e(logTag, "Error verifying track: ${e.message}")
        }
    }

    // Re-enables text with en and und preferences and removes every text override, leaving the
    // choice among matching tracks to the player.
    fun forceTextTrackParameters(player: ExoPlayer) {
        try {
            val params = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setSelectUndeterminedTextLanguage(true)
                .setPreferredTextLanguages("en", "und")
                .setIgnoredTextSelectionFlags(0)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build()
            player.trackSelectionParameters = params
            LogInstrumentation.d(logTag, "Force applied text track parameters")
        } catch (e: Exception) {
            LogInstrumentation.e(logTag, "Error forcing text tracks: ${e.message}")
        }
    }

    // Cycles through the stored tracks: off goes to the first track, each track goes to the next,
    // and the last track goes back to off.
    fun toggleSubtitles(
        onNoTracksAvailable: () -> Unit,
        onManualToggle: (Boolean) -> Unit = {},
        onTracksDetected: (List<SubtitleTrack>) -> Unit = {}
    ) {
        var subtitleTracks = getAvailableTracks()
        // Detection runs only in QuickPlay mode with an empty list. detectTracks stores its result
        // before returning, so the list is read again right after.
        if (subtitleTracks.isEmpty() && isUsingQuickPlayProvider()) {
            LogInstrumentation.d(logTag, "QuickPlay: No tracks available, attempting to detect...")
            detectTracks(onTracksDetected)
            subtitleTracks = getAvailableTracks()
            if (subtitleTracks.isEmpty()) {
                LogInstrumentation.d(logTag, "QuickPlay: Still no subtitle tracks available")
                onNoTracksAvailable()
                return
            }
        }
        // Outside QuickPlay, an empty list returns without calling onNoTracksAvailable.
        if (subtitleTracks.isEmpty()) {
            LogInstrumentation.d(logTag, "No subtitle tracks available to toggle")
            return
        }
        val id = playerIdProvider() ?: return
        val currentTrackId = PlaybackSessions.getCurrentSubtitleTrack(id)
        val isCurrentlyEnabled = PlaybackSessions.isSubtitlesEnabled(id)
        LogInstrumentation.d(logTag, "Toggle subtitles - Current: $currentTrackId, Enabled: $isCurrentlyEnabled")
        if (isCurrentlyEnabled && currentTrackId != null) {
            // If the stored id is not in the list, indexOfFirst gives -1 and the next track is
            // index 0. With three tracks and the current one at index 2, the check 2 < 2 fails and
            // subtitles are turned off.
            val currentIndex = subtitleTracks.indexOfFirst { it.id == currentTrackId }
            if (currentIndex < subtitleTracks.size - 1) {
                val nextTrack = subtitleTracks[currentIndex + 1]
                // onManualToggle runs before the change, so its handler still sees the previous
                // stored state.
                onManualToggle(true)
                enableTrack(nextTrack.id)
            } else {
                onManualToggle(false)
                disableSubtitles()
            }
        } else {
            onManualToggle(true)
            enableTrack(subtitleTracks.first().id)
        }
    }
}
