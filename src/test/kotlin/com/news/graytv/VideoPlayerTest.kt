/*
 * Plays the bundled clip through the whole app using AppTest's channel calls. It checks the
 * outcome on the ExoPlayer, in PlaybackSessions, in the player's views and in the events sent to
 * Dart, for inline playback, ads, QuickPlay, controls, mute and subtitles. Private helpers read
 * the text-track choice from ExoPlayer's currentTracks, find buttons by content description, and
 * push ad events into the IMA ads loader by reflection.
 */
package com.news.graytv

import android.net.Uri
import android.view.View
import android.widget.ImageButton
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class VideoPlayerTest : AppTest() {

    @Test
    fun playsAStreamInlineAndSendsVideoStartOnce() {
        assertEquals("success true", play("inline", "streamUrl" to CLIP))
        waitUntilPlaying("inline")
        assertEquals(CLIP, exo("inline").currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(CLIP, PlaybackSessions.getPlayerState("inline")!!.config!!.streamUrl)
        // A pause and a second play on the same player must not send another onVideoStart, so
        // exactly one event is expected.
        call("pause", "playerId" to "inline")
        call("play", "playerId" to "inline")
        waitUntilPlaying("inline")
        assertEquals(listOf(mapOf("playerId" to "inline")), events("onVideoStart"))
        // The container's first child is the PlayerView, and it shows the same ExoPlayer the
        // session holds.
        val view = videoPlayer("inline").getContainer().getChildAt(0) as PlayerView
        assertTrue(view.player === exo("inline"))
    }

    @Test
    fun adsPlayThroughTheAdsLoaderAndTheirEventsReachDart() {
        play("ads", "streamUrl" to CLIP, "showAds" to true, "adUrl" to "https://ads.example/vast.xml", "adType" to "mid-roll")
        waitUntilPlaying("ads")
        // A non-null adsConfiguration shows the ads loader was attached to the media item.
        assertTrue(exo("ads").currentMediaItem!!.localConfiguration!!.adsConfiguration != null)
        call("setVolume", "playerId" to "ads", "volume" to 1.0)

        // After STARTED, isAdPlaying is true and the ExoPlayer volume reads 0, even though
        // setVolume asked for 1.0 just before.
        deliverAdEvent("ads", AdEvent.AdEventType.STARTED)
        assertEquals("success true", call("isAdPlaying", "playerId" to "ads"))
        assertEquals(0f, exo("ads").volume)
        deliverAdEvent("ads", AdEvent.AdEventType.MIDPOINT)
        deliverAdEvent("ads", AdEvent.AdEventType.COMPLETED)
        // COMPLETED makes isAdPlaying false again.
        assertEquals("success false", call("isAdPlaying", "playerId" to "ads"))

        // The adType passed to play is sent back with onAdStarted, and MIDPOINT is reported as
        // progress 50.
        assertEquals(listOf(mapOf("playerId" to "ads", "adType" to "mid-roll")), events("onAdStarted"))
        assertEquals(50, events("onAdProgress").single()["progress"])
        assertEquals(1, events("onAdCompleted").size)
    }

    @Test
    fun quickPlayContentIsAuthorizedAndPlaysThroughTheQuickPlayPlayer() {
        configureQuickPlay()
        play("qp", "useQuickPlay" to true, "contentId" to "news-vod")
        waitUntilPlaying("qp")
        assertEquals(CLIP, exo("qp").currentMediaItem!!.localConfiguration!!.uri.toString())
        val view = videoPlayer("qp").getContainer().getChildAt(0) as PlayerView
        assertTrue(view.player is CompositePlayer)

        // Playing the same player again with an unknown content id and a null stream sends the
        // server's message to onPlayerError.
        call("play", "playerId" to "qp", "useQuickPlay" to true, "contentId" to "missing", "streamUrl" to null)
        waitFor("the authorization error") { events("onPlayerError").isNotEmpty() }
        assertEquals("Unknown content id: missing", events("onPlayerError").single()["error"])
    }

    @Test
    fun pauseSeekStopAndResumeDriveTheExoPlayer() {
        play("controls", "streamUrl" to CLIP)
        waitUntilPlaying("controls")
        call("pause", "playerId" to "controls")
        assertFalse(exo("controls").playWhenReady)
        call("seekTo", "playerId" to "controls", "position" to 5000)
        // seekTo updates both the ExoPlayer and the saved position before the call returns, with
        // no waiting.
        assertEquals(5000L, exo("controls").currentPosition)
        assertEquals(5000L, PlaybackSessions.getPlayerState("controls")!!.currentPosition)
        call("stop", "playerId" to "controls")
        assertEquals(Player.STATE_IDLE, exo("controls").playbackState)
        // After stop and enterPiP, resumeLivestream starts playback again.
        call("enterPiP", "playerId" to "controls")
        assertEquals("success true", call("resumeLivestream", "playerId" to "controls"))
        waitUntilPlaying("controls")
        assertEquals("error PLAYER_NOT_FOUND: Player not found", call("pause", "playerId" to "other"))
        assertEquals("success true", call("dispose", "playerId" to "controls"))
        // dispose removes the player, so getStatus counts none.
        assertTrue(call("getStatus").contains("totalPlayers=0"))
    }

    @Test
    fun theMuteButtonTogglesOneSessionWideMute() {
        play("mute", "streamUrl" to CLIP)
        waitUntilPlaying("mute")
        val button = videoPlayer("mute").getContainer().findViewWithContentDescription("mute")
        // The player starts muted because AppTest marks the session muted before the app starts.
        assertEquals(0f, exo("mute").volume)
        assertEquals(R.drawable.ic_volume_mute, shadowOf(button.drawable).createdFromResId)

        // One click unmutes: volume 1 and the volume-on icon. Mute is one flag for the whole
        // session, so no player id reads as muted afterwards.
        button.performClick()
        assertEquals(1f, exo("mute").volume)
        assertEquals(R.drawable.ic_volume_on, shadowOf(button.drawable).createdFromResId)
        assertFalse(PlaybackSessions.isSessionMuted("any other player"))
    }

    @Test
    fun anExternalSubtitleFileIsDetectedSelectedAndToggled() {
        play("subs", "streamUrl" to CLIP, "subtitleUrl" to SUBTITLES)
        // This waits for a selected text track rather than for playback, since the external file
        // is what must get detected.
        waitFor("a selected text track") { textTrackSelected("subs") }
        assertEquals("success true", call("hasSubtitles", "playerId" to "subs"))
        val button = videoPlayer("subs").getContainer().findViewWithContentDescription("subtitles")
        assertEquals(View.VISIBLE, button.visibility)

        // Each click flips the text-track choice, and areSubtitlesEnabled follows it.
        button.performClick()
        waitFor("text tracks off") { !textTrackSelected("subs") }
        assertEquals("success false", call("areSubtitlesEnabled", "playerId" to "subs"))
        button.performClick()
        waitFor("text tracks on") { textTrackSelected("subs") }
        assertEquals("success true", call("areSubtitlesEnabled", "playerId" to "subs"))
    }

    @Test
    fun theSubtitleButtonCyclesThroughEachTextTrackOfAStream() {
        play("tracks", "streamUrl" to CLIP)
        waitUntilPlaying("tracks")
        // The stream now carries two text tracks, English and Spanish.
        val subtitles = listOf("en", "es").map {
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(SUBTITLES)).setMimeType(MimeTypes.APPLICATION_SUBRIP).setLanguage(it).build()
        }
        // The media item is swapped directly on the ExoPlayer, outside the app's play path, to
        // give the stream two text tracks.
        exo("tracks").setMediaItem(MediaItem.Builder().setUri(CLIP).setSubtitleConfigurations(subtitles).build())
        exo("tracks").prepare()
        waitFor("the English track") { selectedTextLanguage("tracks") == "en" }

        // From English, one click must move the choice on to Spanish.
        videoPlayer("tracks").getContainer().findViewWithContentDescription("subtitles").performClick()
        waitFor("the Spanish track") { selectedTextLanguage("tracks") == "es" }
    }

    /**
     * The result is null when no text group is selected, or when more than one is. Otherwise it is
     * the language of the group's first format.
     */
    private fun selectedTextLanguage(playerId: String) = exo(playerId).currentTracks.groups
        .singleOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSelected }?.getTrackFormat(0)?.language

    private fun textTrackSelected(playerId: String) =
        exo(playerId).currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected }

    private fun View.findViewWithContentDescription(description: String): ImageButton {
        val found = ArrayList<View>()
        // This matches content descriptions instead of text, and `single()` fails if none or
        // several views match.
        findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.single() as ImageButton
    }

    /** Delivers an ad event the way the IMA SDK would, through the listener the ads loader was built with. */
    private fun deliverAdEvent(playerId: String, type: AdEvent.AdEventType) {
        // Reflection reaches the player's adController and then that manager's adsLoader, the
        // loader whose listener the app registered.
        val controller = ReflectionHelpers.getField<AdPlaybackController>(videoPlayer(playerId), "adController")
        val loader = ReflectionHelpers.getField<ImaAdsLoader>(controller.getAdsManager()!!, "adsLoader")
        loader.adEventListener!!.onAdEvent(object : AdEvent {
            override fun getType() = type
            override fun getAd(): Ad? = null
            override fun getAdData() = emptyMap<String, String>()
        })
        // Idling afterwards lets any work the listener posted run before the test checks the
        // result.
        dart.idle(50)
    }
}
