package com.news.graytv

import androidx.media3.exoplayer.ExoPlayer
import androidx.startup.AppInitializer
import io.flutter.host.DartSide
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Starts the app as the README's start does (DartSide) and talks to it over the channel. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var dart: DartSide

    @Before
    fun startApp() {
        // One process runs every test: let the startup provider initialize for this test's app too.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        // A new process starts its session muted.
        PlaybackSessions.setSessionMutedFor("", true)
        dart = DartSide(out = {})
        dart.start()
    }

    @After
    fun stopApp() = dart.stop()

    protected fun call(method: String, vararg arguments: Pair<String, Any?>) = dart.call(method, mapOf(*arguments))

    protected fun events(method: String) = dart.events.filter { it.method == method }.map { it.arguments as Map<*, *> }

    /** Lets time pass, on real time too for the player's threads, until [condition] holds. */
    protected fun waitFor(what: String, timeoutMs: Long = 8_000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            check(waited < timeoutMs) { "timed out waiting for $what" }
            dart.idle(50, realTime = true)
            waited += 50
        }
    }

    protected fun configureQuickPlay(token: String = "user-token") =
        call("configureQuickplay", "quickplayConfig" to mapOf("clientId" to "news-app", "qpatToken" to token, "deviceId" to "device-1"))

    /** Initializes [playerId] and plays [values] on it, as Dart does; returns the play reply. */
    protected fun play(playerId: String, vararg values: Pair<String, Any?>): String {
        check(call("initialize", "playerId" to playerId) == "success true")
        return call("play", "playerId" to playerId, "autoPlay" to true, *values)
    }

    /** The ExoPlayer that plays for [playerId], as PlaybackSessions holds it. */
    protected fun exo(playerId: String): ExoPlayer = PlaybackSessions.getPlayerState(playerId)!!.player!!

    protected fun videoPlayer(playerId: String) = FullScreenManager.getSingleton()!!.players.getValue(playerId)

    protected fun waitUntilPlaying(playerId: String) = waitFor("$playerId to play") {
        PlaybackSessions.getPlayerState(playerId)?.player?.isPlaying == true
    }

    companion object {
        const val CLIP = "media/clip.mp4"
        const val SUBTITLES = "media/clip.srt"
    }
}
