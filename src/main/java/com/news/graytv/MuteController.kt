/*
 * Toggles mute for whichever player id the provider gives, storing the flag in PlaybackSessions,
 * setting engine volume to 0 or 1 and swapping the button icon. Providers are queried on each
 * call, so a null engine or button is simply skipped.
 */
package com.news.graytv

import android.widget.ImageButton

/**
 * Centralizes mute/volume logic and mute button icon updates.
 */
class MuteController(
    private val playerIdProvider: () -> String?,
    private val muteButtonProvider: () -> ImageButton?,
    private val engineProvider: () -> PlaybackEngine?,
    private val onAfterToggle: ((Boolean) -> Unit)?
) {
    fun setMuted(muted: Boolean) {
        val targetVolume = if (muted) 0f else 1f
        engineProvider()?.setVolume(targetVolume)
        updateMuteIcon(muted)
    }

    fun updateMuteIcon(muted: Boolean) {
        muteButtonProvider()?.setImageResource(
            if (muted) R.drawable.ic_volume_mute else R.drawable.ic_volume_on
        )
    }

    fun toggleMute() {
        // With no player id the toggle stops here, so neither the session, the volume nor the
        // callback changes.
        val playerId = playerIdProvider() ?: return
        val currentMuted = PlaybackSessions.isSessionMuted(playerId)
        val newMuted = !currentMuted
        // The next toggle flips whatever flag is stored here.
        PlaybackSessions.setSessionMutedFor(playerId, newMuted)
        setMuted(newMuted)
        onAfterToggle?.invoke(newMuted)
    }
}
