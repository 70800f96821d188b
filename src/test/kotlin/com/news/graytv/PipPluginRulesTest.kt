/*
 * Checks PipPlugin's argument checks and error codes as Dart sees them, through the reply strings.
 * One test skips DartSide and builds an engine that has plugins but no activity, to see which
 * calls are refused before any activity exists. The other tests go through AppTest's running app,
 * where an activity is attached.
 */
package com.news.graytv

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class PipPluginRulesTest : AppTest() {

    @Test
    fun callsBeforeAnyActivityGetManagerNotInitializedExceptConfigure() {
        // The app is stopped first, so the engine built here is attached to the plugin only as an
        // engine, never to an activity.
        dart.stop()
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(PipPlugin())
        // callFromDart calls the handler directly, so `reply` holds only an answer given before
        // onMethodCall returns. Errors shrink to their code alone, unlike AppTest's `call`.
        fun send(method: String, arguments: Any?): String {
            var reply = ""
            engine.dartExecutor.callFromDart("flutter_video_player", MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
                override fun notImplemented() { reply = "not implemented" }
            })
            return reply
        }
        assertEquals("MANAGER_NOT_INITIALIZED", send("initialize", mapOf("playerId" to "p")))
        // Without an activity, even an unknown method gets MANAGER_NOT_INITIALIZED. With an
        // activity it gets not implemented (see the next test), so this check comes before the
        // method is looked up.
        assertEquals("MANAGER_NOT_INITIALIZED", send("unknownMethod", null))
        // configureQuickplay works without an activity, but only when quickplayConfig is a map.
        assertEquals("success true", send("configureQuickplay", mapOf("quickplayConfig" to mapOf("clientId" to "c"))))
        assertEquals("INVALID_ARGS", send("configureQuickplay", mapOf("quickplayConfig" to "not a map")))
    }

    @Test
    fun argumentsAreCheckedBeforeTheManagerIsAsked() {
        assertEquals("not implemented", call("unknownMethod"))
        assertEquals("error INVALID_ARGS: Required argument 'playerId' is missing or empty", call("initialize"))
        // A playerId of spaces counts as missing, the same as having no playerId at all.
        assertEquals("error INVALID_ARGS: Required argument 'playerId' is missing or empty", call("pause", "playerId" to "  "))
        val missingStream = "error INVALID_ARGS: Either 'streamUrl' or a QuickPlay 'contentId' is required"
        assertEquals(missingStream, call("play", "playerId" to "p", "streamUrl" to null))
        // A contentId alone, without useQuickPlay, still counts as having no stream.
        assertEquals(missingStream, call("play", "playerId" to "p", "contentId" to "news-vod"))
        // Play with a stream on an uninitialized player reports "not initialized", while play with
        // only a playerId reports "not found", so the two paths give different messages.
        assertEquals("error PLAYER_NOT_FOUND: Player not initialized", call("play", "playerId" to "p", "streamUrl" to CLIP))
        assertEquals("error PLAYER_NOT_FOUND: Player not found", call("play", "playerId" to "p"))
        call("initialize", "playerId" to "p")
        assertEquals("success true", call("setVolume", "playerId" to "p", "volume" to 0.5))
        // The Double 0.5 is accepted but the Int 1 is refused, so volume must come as a
        // floating-point number.
        assertTrue(call("setVolume", "playerId" to "p", "volume" to 1).startsWith("error INVALID_ARGS: Failed to process arguments for 'setVolume'"))
    }

    @Test
    fun configureQuickplayStringifiesItsValues() {
        // Each value is stored as a string: null reads back as "null" and 7 as "7", while useRdp
        // true reads back as a Boolean.
        call("configureQuickplay", "quickplayConfig" to mapOf("useRdp" to true, "appName" to null, "station" to 7))
        assertEquals(true, QuickPlayConfig.getUseRdp())
        assertEquals("null", QuickPlayConfig.getAppName())
        assertEquals("7", QuickPlayConfig.getStation())
    }

    @Test
    fun theKillBroadcastNeedsAnAttachedActivity() {
        // Clearing currentActivity alone makes sendKillBroadcast fail, even though the app is
        // still running.
        PipPlugin.currentActivity = null
        assertEquals("error NO_ACTIVITY: No active activity available to send broadcast", call("sendKillBroadcast"))
    }
}
