/*
 * Runs the app through a Dart-side harness on the method channel and checks what Dart observes:
 * status strings, events and player state. The tests cover startup, QuickPlay configuration, the
 * platform view, host and fullscreen PiP, resuming, mute after returning to the foreground,
 * end-of-stream reporting and livestream ticks. Each test starts players with its own player id.
 */
package com.news.graytv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import io.flutter.host.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {

    @Test
    fun mainActivityAnswersInitializePlayAndGetStatusOverTheChannel() {
        assertTrue(dart.foreground is MainActivity)
        // play answers "success true" before playback begins, so the test waits for playing before
        // it asks for status.
        assertEquals("success true", play("main", "streamUrl" to CLIP))
        waitUntilPlaying("main")
        val status = call("getStatus")
        assertTrue(status, status.contains("activePlayerId=main") && status.contains("playerIds=[main]"))
    }

    @Test
    fun configureQuickplayBuildsTheAuthorizationManager() {
        // Nothing exists before configureQuickPlay; afterwards both the controller and the player
        // factory exist, and the client id it sent can be read back from QuickPlayConfig.
        assertNull(MyApplication.getInstance().authorizationController)
        assertEquals("success true", configureQuickPlay())
        assertNotNull(MyApplication.getInstance().authorizationController)
        assertNotNull(MyApplication.getInstance().playerFactory)
        assertEquals("news-app", QuickPlayConfig.getClientId())
    }

    @Test
    fun thePlatformViewShowsThePlayersContainerOrABlackPlaceholder() {
        call("initialize", "playerId" to "shown")
        val registry = dart.engine.platformViewsController.registry
        // A known id's view is the VideoPlayer's own container; an unknown id gets a black
        // placeholder, and each is told apart by its tag.
        val shown = registry.createView(DartSide.PLAYER_VIEW_TYPE, dart.foreground!!, mapOf("playerId" to "shown"))!!
        assertTrue(shown.getView() === videoPlayer("shown").getContainer())
        assertEquals("player_container_shown", shown.getView()!!.tag)

        val missing = registry.createView(DartSide.PLAYER_VIEW_TYPE, dart.foreground!!, mapOf("playerId" to "missing"))!!
        assertEquals("placeholder_missing", missing.getView()!!.tag)
        assertEquals(Color.BLACK, (missing.getView()!!.background as ColorDrawable).color)
    }

    @Test
    fun leavingHostPictureInPictureDisposesThePipPlayerAndTellsDart() {
        play("host", "streamUrl" to CLIP)
        waitUntilPlaying("host")
        assertEquals("success true", call("enterPiP", "playerId" to "host"))
        assertTrue(call("getStatus").contains("pipPlayerId=host"))

        // Leaving host PiP disposes the player: Dart gets one onPiPClosed with reason
        // "user_exited_pip", no players remain, and closePiP then reports false.
        dart.run("pip off")
        assertEquals(listOf(mapOf("playerId" to "host", "reason" to "user_exited_pip")), events("onPiPClosed"))
        assertTrue(call("getStatus").contains("totalPlayers=0"))
        assertEquals("success false", call("closePiP"))
    }

    @Test
    fun resumeFromPipPlaysInlineAtThePosition() {
        play("resume", "streamUrl" to CLIP)
        waitUntilPlaying("resume")
        call("pause", "playerId" to "resume")
        // The inline player resumes at the given 12000 ms and has reached at least that point once
        // playing again.
        assertEquals("success true", call("resumeFromPiP", "playerId" to "resume", "position" to 12000))
        waitUntilPlaying("resume")
        assertTrue(exo("resume").currentPosition >= 12000)
    }

    @Test
    fun playingAPipStreamAgainContinuesFromItsPosition() {
        // Plays, seeks to 20000 ms, enters PiP, then plays the same stream again; the replay must
        // report onSmartContinuation from at least 20000 ms and keep playing from there.
        fun continuesAfter(playerId: String, enterPip: () -> Unit) {
            play(playerId, "streamUrl" to CLIP)
            waitUntilPlaying(playerId)
            call("seekTo", "playerId" to playerId, "position" to 20000)
            enterPip()
            assertEquals("success true", call("play", "playerId" to playerId, "streamUrl" to CLIP, "autoPlay" to true))

            assertTrue((events("onSmartContinuation").last()["fromPosition"] as Long) >= 20000)
            waitUntilPlaying(playerId)
            assertTrue(exo(playerId).currentPosition >= 20000)
        }
        // The fullscreen activity in PiP, then the host in PiP with the same player played again.
        continuesAfter("smart") {
            call("enterFullScreen", "playerId" to "smart")
            dart.run("pip on")
        }
        continuesAfter("again") { call("enterPiP", "playerId" to "again") }
        // Exactly two continuations are expected, one from each case.
        assertEquals(2, events("onSmartContinuation").size)
    }

    @Test
    fun everyReturnToTheForegroundMutesTheSessionAgain() {
        play("muted", "streamUrl" to CLIP)
        waitUntilPlaying("muted")
        // Unmutes, then sends the app to the background and back; the session must be muted again,
        // and a new play starts at volume 0.
        PlaybackSessions.setSessionMutedFor("muted", false)

        dart.run("background")
        dart.run("foreground")
        assertTrue(PlaybackSessions.isSessionMuted("muted"))
        call("play", "playerId" to "muted", "streamUrl" to CLIP, "autoPlay" to true)
        waitUntilPlaying("muted")
        assertEquals(0f, exo("muted").volume)
    }

    @Test
    fun theEndOfAStreamIsReportedOnce() {
        play("end", "streamUrl" to CLIP)
        waitUntilPlaying("end")
        // Seeks to 59 500 ms and waits for onVideoCompleted; the single onVideoStart shows that
        // reaching the end sent no second start.
        call("seekTo", "playerId" to "end", "position" to 59_500)
        waitFor("completion") { events("onVideoCompleted").isNotEmpty() }
        assertTrue(PlaybackSessions.isCompleted("end"))
        assertEquals(1, events("onVideoStart").size)
    }

    @Test
    fun aPlayingLivestreamTicksEveryThirtySeconds() {
        play("live", "streamUrl" to CLIP, "videoType" to "Livestream")
        waitUntilPlaying("live")
        // The 40 s timeout leaves room for one tick of a timer meant to fire every thirty seconds;
        // the tick carries the player id.
        waitFor("a livestream tick", timeoutMs = 40_000) { events("onLivestreamTick").isNotEmpty() }
        assertEquals("live", events("onLivestreamTick").first()["playerId"])
    }
}
