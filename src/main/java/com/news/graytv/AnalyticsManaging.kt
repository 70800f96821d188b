/*
 * Records one New Relic custom event each time a playback session starts, under the event type
 * from QuickPlayConfig, carrying the content id and the app name, station and property. Nothing is
 * kept between sessions, and release only writes a log line.
 */
package com.news.graytv

import com.newrelic.agent.android.NewRelic
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.quickplay.vstb7.platform.model.ContentAuthorizationToken
import com.quickplay.vstb7.player.ComposablePlayer

/**
 * Playback analytics for the sessions that PlaybackPlayerFactory starts.
 */
interface AnalyticsManaging {
    fun startPlaybackSession(token: ContentAuthorizationToken, player: ComposablePlayer)
    fun release()
}

/**
 * Records a New Relic custom event of the configured type (QuickPlayConfig.getNewRelicEventType)
 * when a playback session starts.
 */
@Instrumented
class NewRelicAnalytics : AnalyticsManaging {
    override fun startPlaybackSession(token: ContentAuthorizationToken, player: ComposablePlayer) {
        // The QuickPlayConfig values are read anew at each start, so a settings change shows up in
        // the next session's event.
        val attributes = mapOf<String, Any>(
            "contentId" to token.contentID,
            "appName" to QuickPlayConfig.getAppName(),
            "station" to QuickPlayConfig.getStation(),
            "property" to QuickPlayConfig.getProperty()
        )
        // New Relic's answer on whether it recorded the event is only logged; a refused event does
        // not stop playback.
        val recorded = NewRelic.recordCustomEvent(QuickPlayConfig.getNewRelicEventType(), attributes)
        LogInstrumentation.d("NewRelicAnalytics", "Playback session started for ${token.contentID} (recorded: $recorded)")
    }

    override fun release() {
        LogInstrumentation.d("NewRelicAnalytics", "Playback session released")
    }
}
