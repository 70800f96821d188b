// Stand-in for the QuickPlay IMA DAI player (com.quickplay.vstb7.player.ima). Ad insertion is an
// ad service, so this is a plain stand-in: the built player plays the stream URL on an ExoPlayer
// (see ExoBackedPlayer) without inserting ads, and keeps the ad listeners registered with it.
package com.quickplay.vstb7.player.ima

import android.content.Context
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.quickplay.vstb7.async.Result
import com.quickplay.vstb7.error.Error
import com.quickplay.vstb7.player.ComposablePlayer
import com.quickplay.vstb7.player.ExoBackedPlayer
import com.quickplay.vstb7.player.Player
import com.quickplay.vstb7.player.ad.AdEventListener
import com.quickplay.vstb7.player.ad.AdPlaybackPolicy
import com.quickplay.vstb7.player.ima.internal.sdk.IMADaiAdsPlayer
import com.quickplay.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.quickplay.vstb7.player.model.DRMScheme
import com.quickplay.vstb7.player.model.MediaType
import com.quickplay.vstb7.player.model.PlaybackProperties

/**
 * Builds a player that plays the stream URL on an ExoPlayer, with video bitrate capped by the
 * playback properties. Unlike a real IMA DAI player, it inserts no ads. It ignores the request,
 * root view, ad policy, media type and load timeout, and it never calls the ad listeners
 * registered with it.
 */
interface IMAPlayer : ComposablePlayer

class IMADaiAdsPlayerBuilder {
    private var mediaURL: String? = null
    private var drmLicenseURL: String? = null
    private var playbackProperties = PlaybackProperties.Builder().build()
    private var adPlaybackPolicy: AdPlaybackPolicy? = null
    private var mediaType = MediaType.HLS
    private var drmScheme = DRMScheme.NONE
    private var streamURLLoadTimeoutMs = 0L

    fun mediaURL(value: String) = apply { mediaURL = value }
    fun drmLicenseURL(value: String?) = apply { drmLicenseURL = value }
    fun playbackProperties(value: PlaybackProperties) = apply { playbackProperties = value }
    fun adPlaybackPolicy(value: AdPlaybackPolicy) = apply { adPlaybackPolicy = value }
    fun mediaType(value: MediaType) = apply { mediaType = value }
    fun drmScheme(value: DRMScheme) = apply { drmScheme = value }
    fun setStreamURLLoadTimeoutMs(value: Long) = apply { streamURLLoadTimeoutMs = value }

    /** [request] and [root] would place the ads; the stand-in plays the stream as it is. */
    fun build(context: Context, request: SSAIAdsRequest, root: View): Result<Player, Error> {
        val url = mediaURL ?: return Result.Failure(Error(400, "No media URL"))
        return Result.Success(DaiAdsPlayer(context, url, drmLicenseURL, drmScheme, playbackProperties))
    }
}

private class DaiAdsPlayer(
    context: Context,
    mediaURL: String,
    drmLicenseURL: String?,
    drmScheme: DRMScheme,
    properties: PlaybackProperties
) : ExoBackedPlayer(context, mediaURL, drmLicenseURL, drmScheme), IMAPlayer, IMADaiAdsPlayer {
    private val adListeners = mutableListOf<AdEventListener>()

    init {
        val exoPlayer: ExoPlayer = getRawPlayer()
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setMaxVideoBitrate(properties.preferredMaxBitrate)
            .setMinVideoBitrate(properties.preferredMinBitrate)
            .build()
    }

    override fun registerAdListener(listener: AdEventListener) {
        adListeners += listener
    }

    override fun unregisterAdListener(listener: AdEventListener) {
        adListeners -= listener
    }
}
