// Stand-in for the QuickPlay heartbeat settings (com.quickplay.vstb7.heartbeat.model).
package com.quickplay.vstb7.heartbeat.model

data class HeartbeatConfiguration(val applicationID: String, val heartbeatFrequency: Long)
