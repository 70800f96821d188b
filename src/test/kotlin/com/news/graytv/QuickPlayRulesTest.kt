/*
 * Tests QuickPlayConfig and the authorization path on their own, under Robolectric but without
 * DartSide. It covers how configure replaces and parses values, how each authorization outcome
 * reaches the listener, and the player factory declining a token. Results arrive on the main
 * looper, so waitMain idles that looper while it polls.
 */
package com.news.graytv

import android.app.Activity
import android.os.Looper
import com.quickplay.vstb7.platform.model.ConsumptionType
import com.quickplay.vstb7.platform.model.ContentAuthorizationToken
import com.quickplay.vstb7.platform.model.DrmType
import com.quickplay.vstb7.platform.model.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickPlayRulesTest {

    @Test
    fun configureOverwritesEveryFieldAndReadsTheEventTypeFromItsOwnKey() {
        // Each configure replaces every field, so the second call, which has no clientId, leaves
        // it empty. The event type comes from the newRelicPrimaryEventType key.
        QuickPlayConfig.configure(mapOf("clientId" to "a", "newRelicPrimaryEventType" to "VideoEvent", "useRdp" to "TRUE"))
        QuickPlayConfig.configure(mapOf("newRelicPrimaryEventType" to "VideoEvent", "useRdp" to "true"))
        assertEquals("", QuickPlayConfig.getClientId())
        assertEquals("VideoEvent", QuickPlayConfig.getNewRelicEventType())
        // "true" reads as true but "TRUE" reads as false, so only the exact lowercase string
        // counts.
        assertTrue(QuickPlayConfig.getUseRdp())
        QuickPlayConfig.configure(mapOf("useRdp" to "TRUE"))
        assertEquals(false, QuickPlayConfig.getUseRdp())
        // A blank value is described as "NIL".
        assertEquals("NIL", QuickPlayConfig.describeSetState("  "))
    }

    @Test
    fun authorizationOutcomesReachTheListener() {
        // A blank content id fails with code -1. An unknown id gives 404 and a blank user token
        // gives 401. A known id gives a token with the clip's URL and the requested consumption
        // type.
        assertEquals("error -1: Invalid content ID", authorize("user-token", " "))
        assertEquals("error 404: Unknown content id: missing", authorize("user-token", "missing"))
        assertEquals("error 401: The user authorization token is blank", authorize(" ", "news-vod"))
        assertEquals("token news-vod media/clip.mp4 LIVE", authorize("user-token", "news-vod", "LIVE"))
    }

    @Test
    fun aVodRequestForLiveOnlyAdInsertionBuildsNoPlayer() {
        QuickPlayConfig.configure(mapOf("qpatToken" to "user-token"))
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // A user token must be configured before initAuthorizationManager, which sets up the
        // playerFactory and authorizationController used below.
        app.initAuthorizationManager()
        // A hand-built VOD token that also carries an asset key; createPlayer must return null for
        // it.
        val token = ContentAuthorizationToken(
            "news-live-dai", MediaType.HLS, ConsumptionType.VOD, "media/clip.mp4", null, DrmType.NONE,
            null, null, "live-asset-key", null, null
        )
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The value "not yet" tells "not finished" apart from a null result.
        var created: Any? = "not yet"
        // The coroutine is launched on Dispatchers.Main, so it only moves forward while waitMain
        // idles the main looper.
        CoroutineScope(Dispatchers.Main).launch {
            created = app.playerFactory!!.createPlayer(token, "news-live-dai", "VOD", activity, app.authorizationController!!.platformAuthorizer)
        }
        waitMain { created != "not yet" }
        assertEquals(null, created)
    }

    private fun authorize(userToken: String, contentId: String, consumption: String = "VOD"): String {
        QuickPlayConfig.configure(mapOf("qpatToken" to userToken))
        // Each call gets a new controller, built after the user token is configured.
        val controller = AuthorizationController(RuntimeEnvironment.getApplication(), QuickPlayServerConfig())
        var outcome = ""
        controller.listener = object : QuickplayAuthorizationManagerListener {
            override fun onAuthorizationSuccess(token: ContentAuthorizationToken, consumptionType: String) {
                outcome = "token ${token.contentID} ${token.contentURL} ${token.consumptionType}"
            }
            override fun onAuthorizationError(message: String, code: Int) {
                outcome = "error $code: $message"
            }
        }
        controller.authorizeContent(contentId, consumption, "", "HLS")
        waitMain { outcome.isNotEmpty() }
        return outcome
    }

    private fun waitMain(condition: () -> Boolean) {
        // This tries up to 500 rounds of idling plus a 10 ms sleep, about 5 s in all. On timeout
        // it returns quietly, so the caller's assertion is what fails.
        repeat(500) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
