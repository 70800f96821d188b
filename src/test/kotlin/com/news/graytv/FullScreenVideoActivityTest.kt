/*
 * Drives fullscreen playback through the channel calls Dart would make, then checks the fullscreen
 * activity, the ExoPlayer sessions and the events sent back to Dart. Each test starts from the app
 * AppTest has just started. `fullscreen` reads whatever activity is in the foreground, and `find`
 * walks that activity's view tree to pick out the single view of a given type.
 */
package com.news.graytv

import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FullScreenVideoActivityTest : AppTest() {

    /**
     * This is null when the foreground activity is not a FullScreenVideoActivity, so each
     * `fullscreen!!` fails the test if no fullscreen activity came up.
     */
    private val fullscreen get() = dart.foreground as? FullScreenVideoActivity

    @Test
    fun fullscreenFromTheInlinePlayerCarriesThePositionThereAndBack() {
        play("inline", "streamUrl" to CLIP)
        waitUntilPlaying("inline")
        // The seek to 8000 ms gives the later checks a mark: any position past it shows the
        // position was carried over rather than restarted from zero.
        call("seekTo", "playerId" to "inline", "position" to 8000)
        assertEquals("success true", call("enterFullScreen", "playerId" to "inline"))
        val activity = fullscreen!!
        // Fullscreen must move past 8000 ms, which shows it resumed from the seek. Meanwhile the
        // inline player must have playWhenReady off, so the two are not both playing.
        waitFor("fullscreen to play") { activity.getCurrentPosition() > 8000 }
        assertFalse(exo("inline").playWhenReady)

        dart.run("back")
        waitFor("the inline player to resume") { exo("inline").isPlaying }
        // The restore event carries the fullscreen position. The inline player must be at or past
        // it; for example, restored 8400 needs an inline currentPosition of at least 8400.
        val restored = events("onPiPRestoreToInline").single()["position"] as Long
        assertTrue(restored > 8000)
        assertTrue(exo("inline").currentPosition >= restored)
        assertFalse(PlaybackSessions.getPlayerState("inline")!!.isInFullscreen)
        assertEquals("success true", call("exitFullScreen", "playerId" to "inline"))
    }

    @Test
    fun directFullscreenQuickPlayIsAuthorizedAndPlaysThroughTheStandIns() {
        configureQuickPlay()
        play(
            "direct", "useQuickPlay" to true, "contentId" to "news-vod", "fullscreen" to true,
            "contentName" to "Evening News", "callLetters" to "WXYZ", "streamUrl" to null
        )
        // A player opened with "fullscreen" true never had enterFullScreen called, yet its
        // activity must already be in the foreground when play returns.
        val activity = fullscreen!!
        val player = find<PlayerView>(activity)
        waitFor("QuickPlay to play") { player.player?.isPlaying == true }
        // The view's player is a CompositePlayer rather than the bare ExoPlayer, and its media
        // item must still resolve to the clip.
        assertTrue(player.player is CompositePlayer)
        assertEquals(CLIP, player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(PlaybackSessions.getPlayerState("direct")!!.isDirectFullscreen)

        dart.run("back")
        // A player opened straight in fullscreen has no inline player to return to, so going back
        // sends no restore event.
        assertTrue(events("onPiPRestoreToInline").isEmpty())
    }

    @Test
    fun fullscreenPictureInPictureIsReportedToDart() {
        play("pip", "streamUrl" to CLIP, "showPiPButton" to true)
        waitUntilPlaying("pip")
        call("enterFullScreen", "playerId" to "pip")
        // After this run command, exactly one onFullscreenPiPStarted event must carry the stream
        // URL, and getStatus must name pip as the fullscreen PiP player until PiP ends.
        dart.run("tap pip pip")
        assertEquals(CLIP, events("onFullscreenPiPStarted").single()["streamUrl"])
        assertTrue(call("getStatus").contains("fullscreenPiPPlayerId=pip"))

        dart.run("pip off")
        assertEquals("user_exited_pip", events("onFullscreenPiPClosed").single()["reason"])
        assertTrue(call("getStatus").contains("fullscreenPiPPlayerId=none"))
    }

    @Test
    fun theKillBroadcastClosesTheFullscreenActivity() {
        play("kill", "streamUrl" to CLIP, "contentName" to "Evening News", "onNowProgramTitle" to "News at 6")
        call("enterFullScreen", "playerId" to "kill")
        val activity = fullscreen!!
        // The only TextView joins the content name and the on-now title with a newline and an "On
        // now: " prefix.
        assertEquals("Evening News\nOn now: News at 6", find<TextView>(activity).text.toString())

        assertEquals("success true", call("sendKillBroadcast"))
        // The activity is destroyed by the time the call returns, with no idling in between, and
        // getStatus counts no fullscreen activities left.
        assertTrue(activity.isDestroyed)
        assertTrue(call("getStatus").contains("fullscreenActivitiesCount=0"))
    }

    /** The one view of type [T] in the activity, leaving out PlayerView's own views. */
    private inline fun <reified T> find(activity: FullScreenVideoActivity): T =
        views(activity.findViewById(android.R.id.content)!!).filterIsInstance<T>().single()

    /**
     * The walk stops at PlayerView so that its own controls don't break `single()`. Any other
     * ViewGroup adds itself and then all its descendants, depth first.
     */
    private fun views(view: android.view.View): List<android.view.View> =
        if (view is android.view.ViewGroup && view !is PlayerView) {
            listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        } else {
            listOf(view)
        }
}
