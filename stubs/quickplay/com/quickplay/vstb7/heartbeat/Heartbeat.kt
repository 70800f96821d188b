// Stand-in for the QuickPlay heartbeat (com.quickplay.vstb7.heartbeat). The heartbeat server
// polices concurrent streams, so this is a plain stand-in: the manager only logs its start.
package com.quickplay.vstb7.heartbeat

import android.util.Log
import com.quickplay.vstb7.heartbeat.model.HeartbeatConfiguration
import com.quickplay.vstb7.platform.PlatformAuthorizer
import com.quickplay.vstb7.player.ComposablePlayer

class HeartbeatManager internal constructor(val contentID: String, val config: HeartbeatConfiguration)

object HeartbeatFactory {
    fun createHeartbeatManager(
        contentID: String,
        deviceID: String,
        playbackToken: String,
        config: HeartbeatConfiguration,
        platformAuthorizer: PlatformAuthorizer,
        composablePlayer: ComposablePlayer
    ): HeartbeatManager {
        Log.d("HeartbeatFactory", "Heartbeat for $contentID every ${config.heartbeatFrequency} ms (stand-in, no server)")
        return HeartbeatManager(contentID, config)
    }
}
