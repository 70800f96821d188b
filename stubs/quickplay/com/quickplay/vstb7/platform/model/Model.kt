// Stand-in for the QuickPlay platform's model types (com.quickplay.vstb7.platform.model): only the
// values and fields this app uses.
package com.quickplay.vstb7.platform.model

enum class ConsumptionType { VOD, LIVE }

enum class Delivery { STREAMING }

enum class DrmType { NONE, WIDEVINE }

enum class MediaType { DASH, HLS }

enum class PlaybackMode { LIVE }

enum class Quality { HIGH }

/** What the app asks to play. */
data class PlatformAsset(
    val contentId: String,
    val mediaType: MediaType,
    val consumptionType: ConsumptionType,
    val catalogType: String,
    val drmType: DrmType,
    val delivery: Delivery,
    val quality: Quality,
    val playbackMode: PlaybackMode?
)

/** What content authorization grants: where the content plays from and how. */
data class ContentAuthorizationToken(
    val contentID: String,
    val mediaType: MediaType,
    val consumptionType: ConsumptionType,
    val contentURL: String,
    val licenseURL: String?,
    val drmType: DrmType,
    val heartbeatFlag: Boolean?,
    val heartbeatToken: String?,
    val assetKey: String?,
    val contentSourceId: String?,
    val custom: Map<String, Any?>?
)
