/*
 * Sets up an ad-capable ExoPlayer through one ImaAdsManager and routes later media, ad-control and
 * teardown calls to it. createAdPlayer must run first. Until then, and after release, every
 * manager-backed call does nothing or falls back to a plain MediaItem. The two listener methods
 * act only on a stream player that casts to IMADaiAdsPlayer and ignore anything else, null
 * included.
 */
package com.news.graytv

import android.app.Activity
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.quickplay.vstb7.player.ad.AdEventListener
import com.quickplay.vstb7.player.ima.internal.sdk.IMADaiAdsPlayer
import io.flutter.plugin.common.MethodChannel

/**
 * Handles IMA ad lifecycle, muting, and dispatching.
 */
@UnstableApi
class AdPlaybackController(
    private val activity: Activity,
    private val playerIdProvider: () -> String,
    private val channel: MethodChannel?
) {
    /**
     * Set by createAdPlayer and cleared by release; while null, media calls take the plain,
     * ad-free paths.
     */
    private var adsManager: ImaAdsManager? = null

    fun createAdPlayer(
        playerView: PlayerView,
        config: VideoConfig,
        contentListener: Player.Listener,
        muted: Boolean,
        onAdEvent: (String, Boolean) -> Unit
    ): ExoPlayer {
        val manager = ImaAdsManager(activity, activity, playerIdProvider(), channel)
        adsManager = manager

        // Both the loader and the ad settings must exist before createPlayer, which builds an
        // ad-capable player only when the loader exists and ads are enabled.
        manager.initAds(playerView)
        manager.configure(config.adUrl, config.showAds, config.adType)
        manager.setEventListener(onAdEvent)

        return manager.createPlayer(playerView).apply {
            addListener(contentListener)
            // ImaAdsManager mutes again when an ad starts in a muted session.
            if (muted) volume = 0f
            playerView.player = this
        }
    }

    fun prepareMediaItem(player: ExoPlayer, mediaItem: MediaItem, useAds: Boolean) {
        // Through the manager, its ads loader is attached to the player before the item is set;
        // without ads only the item is set.
        if (useAds && adsManager != null) {
            adsManager?.setupPlayer(player, mediaItem)
        } else {
            player.setMediaItem(mediaItem)
        }
    }

    fun createMediaItem(contentUri: Uri, useAds: Boolean): MediaItem {
        return if (useAds && adsManager != null) {
            adsManager!!.createMediaItem(contentUri)
        } else {
            MediaItem.fromUri(contentUri)
        }
    }

    fun playSampleVideo(player: ExoPlayer) {
        // With a manager, the sample item carries the ad tag only if ads are enabled.
        val manager = adsManager ?: return
        val testVideoUrl = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"
        val mediaItem = manager.createMediaItem(Uri.parse(testVideoUrl))
        manager.setupPlayer(player, mediaItem)
        player.prepare()
        player.playWhenReady = true
    }

    fun pauseAds() {
        adsManager?.pauseAds()
    }

    fun resumeAds() {
        adsManager?.resumeAds()
    }

    fun skipAd() {
        adsManager?.skipAd()
    }

    fun getAdsManager(): ImaAdsManager? = adsManager

    fun release() {
        adsManager?.dispose()
        adsManager = null
    }

    fun getAdType(): String? = adsManager?.getAdType()

    fun registerAdListener(streamPlayer: Any?, adEventListener: AdEventListener) {
        val adsPlayer = streamPlayer as? IMADaiAdsPlayer
        adsPlayer?.registerAdListener(adEventListener)
    }

    fun unregisterAdListener(streamPlayer: Any?, adEventListener: AdEventListener) {
        val adsPlayer = streamPlayer as? IMADaiAdsPlayer
        adsPlayer?.unregisterAdListener(adEventListener)
    }
}
