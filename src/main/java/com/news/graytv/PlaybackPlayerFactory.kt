/*
 * Builds a playback player for an authorized content token, choosing an IMA DAI ads player when
 * the token carries an asset key or content source id and otherwise a plain player wrapped as a
 * composable one. For the ads path, the ad request is built from the consumption type and the
 * token's custom "adParams" map, and that map's tilde-wrapped placeholders are filled with the
 * advertising id, the limit-ad-tracking flag, the app name and the package name. Once a player
 * exists, createPlayer starts a heartbeat when the token allows it and then opens an analytics
 * session. Any failure while building yields null and skips both steps. The analytics object
 * passed in is shared by every player this factory creates, and cleanUp releases it.
 */
package com.news.graytv

import android.app.Activity
import android.app.Application
import android.util.Log
import android.view.View
import androidx.annotation.RequiresApi
import androidx.media3.common.util.UnstableApi
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.quickplay.vstb7.async.Result
import com.quickplay.vstb7.heartbeat.HeartbeatFactory
import com.quickplay.vstb7.heartbeat.model.HeartbeatConfiguration
import com.quickplay.vstb7.platform.PlatformAuthorizer
import com.quickplay.vstb7.platform.model.ConsumptionType
import com.quickplay.vstb7.platform.model.ContentAuthorizationToken
import com.quickplay.vstb7.platform.model.DrmType
import com.quickplay.vstb7.platform.model.MediaType as PlatformMediaType
import com.quickplay.vstb7.player.ComposablePlayer
import com.quickplay.vstb7.player.Player
import com.quickplay.vstb7.player.PlayerBuilder
import com.quickplay.vstb7.player.ad.AdOverlayUIScope
import com.quickplay.vstb7.player.ad.AdPlaybackPolicy
import com.quickplay.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.quickplay.vstb7.player.composablePlayerWith
import com.quickplay.vstb7.player.ima.IMADaiAdsPlayerBuilder
import com.quickplay.vstb7.player.ima.IMAPlayer
import com.quickplay.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.quickplay.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.quickplay.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.quickplay.vstb7.player.model.DRMScheme
import com.quickplay.vstb7.player.model.MediaType
import com.quickplay.vstb7.player.model.PlaybackProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Factory that assembles composable player sessions for token authorized content.
 */
@UnstableApi
class PlaybackPlayerFactory(
    private val context: Application,
    private val serverConfig: QuickPlayServerConfig,
    private val analytics: AnalyticsManaging
) {
    /**
     * Returns "1" when QuickPlayConfig reports RDP in use and "0" otherwise; this one flag feeds
     * the rdp, is_lat, ltd and npa placeholders and picks the usPrivacy value in cust_params.
     */
    private fun getLimitAdTrackingFlag(): String =
        if (QuickPlayConfig.getUseRdp()) "1" else "0"

    /** Clears analytics resources owned by this factory. */
    fun cleanUp() {
        Log.d(TAG, "Cleaning up player factory")
        // Releases the analytics object given to the constructor, which each createPlayer call
        // also uses to start its playback session.
        analytics.release()
    }

    /**
     * Creates a composable player, using an IMA DAI ads player when the token carries SSAI data
     *
     * @param token Authorized playback token
     * @param contentId Content identifier used for logging and when starting heartbeat
     * @param consumptionType Consumption type name; "VOD" selects a VOD ad request, anything else a live one
     * @param activity Activity whose window decor view is the fallback root view for the ads player
     * @param authorizer Platform authorizer used by the heartbeat manager
     * @param overlayViews Views used to create ad overlays for IMA DAI playback
     * @param overlayContainer Optional root view for the IMA ads player
     */
    @RequiresApi
    suspend fun createPlayer(
        token: ContentAuthorizationToken,
        contentId: String,
        consumptionType: String,
        activity: Activity,
        authorizer: PlatformAuthorizer,
        overlayViews: List<View> = emptyList(),
        overlayContainer: View? = null
    ): ComposablePlayer? {
        Log.d(TAG, "Creating player for content: $contentId")

        // The elvis applies to the whole if/else result, so a null from either branch returns null
        // before any heartbeat or analytics work starts.
        val player = if (token.needsSsai()) {
            Log.d(TAG, "SSAI ads enabled, creating IMA ads player")
            createImaPlayer(token, consumptionType, overlayViews, activity, overlayContainer)
        } else {
            Log.d(TAG, "No ads, creating simple player")
            createSimplePlayer(token)?.let { composablePlayerWith(it) }
        } ?: return null

        // The heartbeat is set up before the analytics session opens, and both receive the same
        // composable player.
        startHeartbeat(player, token, contentId, authorizer)
        analytics.startPlaybackSession(token, player)
        Log.d(TAG, "Analytics playback session started")

        return player
    }

    /**
     * Either id alone is enough to take the ads path; which id is actually required is decided
     * later by the consumption type in fetchSsaiRequest.
     */
    private fun ContentAuthorizationToken.needsSsai(): Boolean =
        !assetKey.isNullOrEmpty() || !contentSourceId.isNullOrEmpty()

    @OptIn(UnstableApi::class)
    @RequiresApi
    private suspend fun createImaPlayer(
        token: ContentAuthorizationToken,
        consumptionType: String,
        overlayViews: List<View>,
        activity: Activity,
        overlayContainer: View?
    ): ComposablePlayer? {
        // Any exception thrown while configuring or building is logged and turned into null, so it
        // never reaches createPlayer.
        return try {
            // Bounds the preferred bitrate between 100,000 and 30,000,000; the simple player path
            // sets no such properties.
            val playbackProperties = PlaybackProperties.Builder()
                .preferredMaxBitrate(30_000_000)
                .preferredMinBitrate(100_000)
                .build()

            val imaBuilder = IMADaiAdsPlayerBuilder()
            imaBuilder.mediaURL(token.contentURL)
            imaBuilder.drmLicenseURL(token.licenseURL)
            imaBuilder.playbackProperties(playbackProperties)
            imaBuilder.adPlaybackPolicy(buildAdPlaybackPolicy())
            imaBuilder.mediaType(token.mediaType.toMediaType())
            // Only Widevine maps to a DRM scheme, and every other token DRM type is built with
            // DRMScheme.NONE.
            imaBuilder.drmScheme(
                when (token.drmType) {
                    DrmType.WIDEVINE -> DRMScheme.WIDEVINE
                    else -> DRMScheme.NONE
                }
            )
            imaBuilder.setStreamURLLoadTimeoutMs(20_000L)

            // The explicit overlayContainer wins, then the activity's decor view; if both are
            // null, the return inside run exits the whole function with null.
            val root = overlayContainer
                ?: activity.window?.decorView
                ?: run {
                    Log.e(TAG, "Root view is null, cannot create IMA ads player")
                    return null
                }

            // A null SSAI request returns null before build runs; a non-success result, or a
            // success whose value is not an IMAPlayer, also gives null.
            when (
                val result = imaBuilder.build(
                    context,
                    fetchSsaiRequest(consumptionType, token, overlayViews) ?: return null,
                    root
                )
            ) {
                is Result.Success -> (result.value as? IMAPlayer)?.let { composablePlayerWith(it) }
                else -> null
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to create IMA ads player: ${exception.message}")
            null
        }
    }

    /**
     * Uses the same URL, license, media type and DRM mapping as the ads path, but sets no ad
     * policy, bitrate bounds or load timeout; build exceptions are logged and become null.
     */
    private fun createSimplePlayer(token: ContentAuthorizationToken): Player? {
        return try {
            PlayerBuilder()
                .mediaURL(token.contentURL)
                .drmLicenseURL(token.licenseURL)
                .mediaType(token.mediaType.toMediaType())
                .drmScheme(
                    when (token.drmType) {
                        DrmType.WIDEVINE -> DRMScheme.WIDEVINE
                        else -> DRMScheme.NONE
                    }
                )
                .build(context)
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to create simple player: ${exception.message}")
            null
        }
    }

    /**
     * The cue point policy gets these five fixed rule values, passed in this order.
     */
    private fun buildAdPlaybackPolicy(): AdPlaybackPolicy {
        return DefaultAdCuePointPlaybackPolicy().apply {
            setAdPlaybackRules(
                100,
                200,
                302,
                403,
                501
            )
        }
    }

    private suspend fun fetchSsaiRequest(
        consumptionType: String,
        token: ContentAuthorizationToken,
        overlayViews: List<View>
    ): SSAIAdsRequest? {
        val mediaType = token.mediaType.toMediaType()

        // A missing or non-map "adParams" entry gives null, which makes resolveAdTags return null;
        // otherwise every key and value is turned into a string with toString.
        val adParams = token.custom?.get("adParams") as? Map<*, *>
        val adParamStrings = adParams?.map { (key, value) -> key.toString() to value.toString() }?.toMap()
        val adTagMap = resolveAdTags(adParamStrings)

        // Each overlay view is wrapped with the same purpose code from the companion object.
        val overlayItems = overlayViews.map { view ->
            AdOverlayUIScope(view, AD_OVERLAY_FRIENDLY_OBSTRUCTION_PURPOSE_MEDIA_CONTROLS)
        }

        // Only the exact, case-sensitive string "VOD" selects VOD, and anything else is live. Live
        // needs assetKey and VOD needs contentSourceId. For example, a live token that carries
        // only contentSourceId passed needsSsai but returns null here, so no player is built.
        return when (consumptionType.toConsumptionType()) {
            ConsumptionType.LIVE -> {
                val assetKey = token.assetKey ?: return null
                LiveSSAIAdsRequest(
                    adTagParams = adTagMap,
                    overlayViews = overlayItems,
                    mediaType = mediaType,
                    assetKey = assetKey
                )
            }

            ConsumptionType.VOD -> {
                val contentSourceId = token.contentSourceId ?: return null
                VodSSAIAdsRequest(
                    adTagParams = adTagMap,
                    overlayViews = overlayItems,
                    mediaType = mediaType,
                    contentSourceId = contentSourceId,
                    videoID = token.contentID
                )
            }
        }
    }

    /**
     * Works on a copy of the map: cust_params is expanded, values fully wrapped in tildes are
     * replaced by name, and other entries are kept. For example, {"npa":"~npa~","iu":"/x"} with
     * RDP on becomes {"npa":"1","iu":"/x"}. The advertising id lookup runs before the null check.
     */
    private suspend fun resolveAdTags(adParams: Map<String, String>?): Map<String, String>? {
        val advertisingId = fetchAdvertisingId()
        val adTag = adParams ?: return null
        // Writes go to this copy, so the forEach below iterates over the unchanged original map.
        val resolved = adTag.toMutableMap()

        adTag.forEach { (key, value) ->
            when {
                key == "cust_params" -> {
                    resolved[key] = expandCustomParams(value)
                }

                // A lone "~" also matches both tests; its name is then empty, which falls to the
                // else branch and becomes "". Unknown names become "" too.
                value.startsWith("~") && value.endsWith("~") -> {
                    val name = value.removePrefix("~").removeSuffix("~")
                    resolved[key] = when (name) {
                        "rdid" -> advertisingId
                        "rdp", "is_lat", "ltd", "npa" -> getLimitAdTrackingFlag()
                        "an" -> QuickPlayConfig.getAppName()
                        "idtype" -> "idfa"
                        "msid" -> context.packageName
                        else -> ""
                    }
                    Log.d("AdTag Overwrite", "$name: ${resolved[key]}")
                }
            }
        }

        return resolved
    }

    /**
     * Replaces every occurrence of each placeholder, and any placeholder not listed here is left
     * in the string. usPrivacy becomes "1YNN" when the limit flag is "0" and "1YYN" otherwise.
     */
    private fun expandCustomParams(params: String): String {
        val afterBundle = params.replace("~appBundle~", context.packageName)
        val afterApp = afterBundle
            .replace("~appName~", QuickPlayConfig.getAppName())
            .replace("~appStoreUrl~", QuickPlayConfig.getAppStoreUrl())
            .replace("~usPrivacy~", if (getLimitAdTrackingFlag() == "0") "1YNN" else "1YYN")
        Log.d("AdTagOverwrite", "cust_params: $afterApp")
        return afterApp
    }

    // On failure the error is logged and the result is empty.
    suspend fun fetchAdvertisingId(): String = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. When limit ad tracking is enabled, a fixed zero id is
        // returned instead of the device id.
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (adInfo.isLimitAdTrackingEnabled()) "00000000-0000-0000-0000-000000000000" else adInfo.getId()
        } catch (exception: Exception) {
            Log.e(TAG, exception.message.toString())
            ""
        }.toString()
    }

    private fun startHeartbeat(
        player: ComposablePlayer,
        token: ContentAuthorizationToken,
        contentId: String,
        authorizer: PlatformAuthorizer
    ) {
        // The server's heartbeat endpoint is passed as the applicationID, with a frequency of
        // 60,000 ms.
        val heartbeatConfig = HeartbeatConfiguration(
            applicationID = serverConfig.heartBeatEndPoint,
            heartbeatFrequency = 60_000L
        )

        // Null counts as not true here, so only an explicit true flag continues.
        if (token.heartbeatFlag != true) {
            Log.d(TAG, "Heartbeat flag is not true, skipping heartbeat initialization")
            return
        }

        // Without a heartbeat token nothing is created. The manager returned by the factory is not
        // kept by this class.
        token.heartbeatToken?.let { heartbeatToken ->
            HeartbeatFactory.createHeartbeatManager(
                contentID = contentId,
                deviceID = serverConfig.deviceId,
                playbackToken = heartbeatToken,
                config = heartbeatConfig,
                platformAuthorizer = authorizer,
                composablePlayer = player
            )
        }
    }

    /**
     * Any platform media type other than DASH or HLS falls back to HLS.
     */
    private fun PlatformMediaType.toMediaType(): MediaType =
        when (this) {
            PlatformMediaType.DASH -> MediaType.DASH
            PlatformMediaType.HLS -> MediaType.HLS
            else -> MediaType.HLS
        }

    private fun String.toConsumptionType(): ConsumptionType =
        when (this) {
            "VOD" -> ConsumptionType.VOD
            else -> ConsumptionType.LIVE
        }

    companion object {
        private const val TAG = "PlaybackPlayerFactory"
        private const val AD_OVERLAY_FRIENDLY_OBSTRUCTION_PURPOSE_MEDIA_CONTROLS = 2
    }
}
