/*
 * Works PlaybackSessions' shared state directly, without the app or the channel. It covers
 * subtitle choices that spread to every saved player, and the fullscreen and video-start flags
 * kept for each player. Each test clears the players it saved, because PlaybackSessions is reached
 * statically.
 */
package com.news.graytv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackSessionsRulesTest {
    /**
     * The one track offered as available. Its id is what getCurrentSubtitleTrack reports once the
     * track is chosen.
     */
    private val track = SubtitleTrack("track_0_0", "", "en", "EN", "text/vtt", true, true)

    /**
     * Only the URL differs between players; all the other positional values stay the same.
     */
    private fun config(url: String) = VideoConfig(
        url, null, true, false, null, false, "", "", "", "", "", "", "", null, true, true, false, null, null
    )

    @Test
    fun aSubtitleChoiceAppliesToEveryPlayerAndEnablingWithoutATrackDisables() {
        PlaybackSessions.savePlayerState("a", null, config("a"))
        PlaybackSessions.savePlayerState("b", null, config("b"))
        PlaybackSessions.setAvailableSubtitles("a", listOf(track))
        // Offering tracks to a player that has no choice yet selects the track.
        assertEquals("track_0_0", PlaybackSessions.getCurrentSubtitleTrack("a"))

        // Enabling with a null track turns subtitles off instead, for b as well and globally.
        // After that, offering the same track again selects nothing.
        PlaybackSessions.setSubtitleTrack("a", null, true)
        assertFalse(PlaybackSessions.isSubtitlesEnabled("a"))
        assertFalse(PlaybackSessions.isSubtitlesEnabled("b"))
        assertFalse(PlaybackSessions.isGlobalSubtitlesEnabled())
        PlaybackSessions.setAvailableSubtitles("a", listOf(track))
        assertNull(PlaybackSessions.getCurrentSubtitleTrack("a"))

        // Enabling on b also turns subtitles on for a.
        PlaybackSessions.setSubtitlesEnabled("b", true)
        assertTrue(PlaybackSessions.isSubtitlesEnabled("a"))
        PlaybackSessions.clearState("a")
        PlaybackSessions.clearState("b")
    }

    @Test
    fun fullscreenAndVideoStartFlagsFollowTheirRules() {
        PlaybackSessions.savePlayerState("f", null, config("f"))
        // Leaving fullscreen sets wasInFullscreen only if the player was in fullscreen before.
        // Going from false to false leaves it unset.
        PlaybackSessions.setFullscreen("f", false)
        assertFalse(PlaybackSessions.getPlayerState("f")!!.wasInFullscreen)
        PlaybackSessions.setFullscreen("f", true)
        PlaybackSessions.setFullscreen("f", false)
        assertTrue(PlaybackSessions.getPlayerState("f")!!.wasInFullscreen)

        // shouldSendVideoStart holds only after markPlaybackStarted and before markVideoStartSent.
        // resetVideoState arms it again for the next start.
        assertFalse(PlaybackSessions.shouldSendVideoStart("f"))
        PlaybackSessions.markPlaybackStarted("f")
        assertTrue(PlaybackSessions.shouldSendVideoStart("f"))
        PlaybackSessions.markVideoStartSent("f")
        assertFalse(PlaybackSessions.shouldSendVideoStart("f"))
        PlaybackSessions.resetVideoState("f")
        PlaybackSessions.markPlaybackStarted("f")
        assertTrue(PlaybackSessions.shouldSendVideoStart("f"))

        // An update for a player that was never saved is ignored and creates no state.
        PlaybackSessions.updatePlayback("unknown", 5, true)
        assertNull(PlaybackSessions.getPlayerState("unknown"))
        PlaybackSessions.clearState("f")
    }
}
