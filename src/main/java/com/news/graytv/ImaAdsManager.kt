/*
 * Builds and drives Media3's IMA ads integration for one player. It holds the ad settings, the IMA
 * ads loader and the view, and turns IMA ad events and errors into listener callbacks and Flutter
 * channel messages. The expected order is initAds, configure, setEventListener, createPlayer, then
 * createMediaItem and setupPlayer. createPlayer and setupPlayer use ads only when configure
 * enabled them and initAds built a loader; otherwise they fall back to a plain player or item. IMA
 * callbacks go through dispatchAdEvent and dispatchAdError to the handlers, which fan out to the
 * listener via notifyAdEvent and to Dart via sendEvent. dispose releases the loader and clears the
 * state, so later calls take the no-ads paths.
 */
package com.news.graytv

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import io.flutter.plugin.common.MethodChannel

@UnstableApi
@Instrumented
class ImaAdsManager(
    private val context: Context,
    private val activity: Activity,
    private val playerId: String,
    private val channel: MethodChannel?
) {
    private var adsLoader: ImaAdsLoader? = null
    /**
     * True only when configure received showAds and a non-empty URL; dispose resets it to false.
     */
    private var adsEnabled = false
    private var adTagUrl: String? = null
    private var playerView: PlayerView? = null
    private var eventListener: ((String, Boolean) -> Unit)? = null

    /**
     * Label echoed in every channel message; defaults to pre-roll when configure gets null, and
     * dispose leaves it as last set.
     */
    private var adType: String = "pre-roll"

    fun configure(adUrl: String?, showAds: Boolean, type: String?) {
        LogInstrumentation.d("ImaAdsManager", "Configuring ads:")
        LogInstrumentation.d("ImaAdsManager", "  URL: $adUrl")
        LogInstrumentation.d("ImaAdsManager", "  showAds: $showAds")
        LogInstrumentation.d("ImaAdsManager", "  adType: $type")

        // For example, showAds true with an empty URL leaves ads disabled, yet the empty URL is
        // still stored and adType still updated.
        adsEnabled = showAds && !adUrl.isNullOrEmpty()
        adTagUrl = adUrl
        adType = type ?: "pre-roll"

        LogInstrumentation.d("ImaAdsManager", "Ads enabled: $adsEnabled")
    }

    /**
     * Initialize IMA ads loader for the player
     */
    fun initAds(playerView: PlayerView) {
        // A builder failure is only logged and leaves adsLoader null, so createPlayer and
        // setupPlayer take their no-ads paths.
        try {
            LogInstrumentation.d("ImaAdsManager", "Initializing IMA ads for player: $playerId")

            // Kept so handleAdEvent can reach the view's current player and mute it when an ad
            // starts.
            this.playerView = playerView

            // Create IMA ads loader with proper configuration
            adsLoader = ImaAdsLoader.Builder(context)
                .setAdEventListener { adEvent -> dispatchAdEvent(adEvent) }
                .setAdErrorListener { adErrorEvent -> dispatchAdError(adErrorEvent) }
                .setDebugModeEnabled(true)
                .build()

            LogInstrumentation.d("ImaAdsManager", "IMA ads loader created successfully")

        } catch (e: Exception) {
            LogInstrumentation.e("ImaAdsManager", "Error initializing IMA ads: ${e.message}")
        }
    }

    /**
     * Create a MediaItem with ad configuration
     */
    fun createMediaItem(contentUri: Uri): MediaItem {
        // The ad tag comes from the URL stored by configure. Attaching an AdsConfiguration is what
        // makes the media source factory ask adsLoaderProvider for a loader for this item.
        return if (adsEnabled && !adTagUrl.isNullOrEmpty()) {
            LogInstrumentation.d("ImaAdsManager", "Creating MediaItem with ads")
            LogInstrumentation.d("ImaAdsManager", "Content URI: $contentUri")
            LogInstrumentation.d("ImaAdsManager", "Ad tag URI: $adTagUrl")

            MediaItem.Builder()
                .setUri(contentUri)
                .setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl!!))
                        .build()
                )
                .build()
        } else {
            LogInstrumentation.d("ImaAdsManager", "Creating regular MediaItem (no ads)")
            MediaItem.fromUri(contentUri)
        }
    }

    /**
     * Create an ExoPlayer with IMA ads support
     */
    fun createPlayer(playerView: PlayerView): ExoPlayer {
        // The loader check matters because adsLoaderProvider hands back this same field, and a
        // null there gives no ads.
        return if (adsEnabled && adsLoader != null && !adTagUrl.isNullOrEmpty()) {
            try {
                LogInstrumentation.d("ImaAdsManager", "Creating ExoPlayer with IMA ads")
                LogInstrumentation.d("ImaAdsManager", "Ad URL: $adTagUrl")

                // Create data source factory
                val dataSourceFactory = DefaultDataSource.Factory(context)

                // Every item carrying an AdsConfiguration is routed to adsLoaderProvider, and the
                // player view serves as the surface where IMA draws its ad UI.
                val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
                    .setAdsLoaderProvider { adsConfig -> adsLoaderProvider(adsConfig) }
                    .setAdViewProvider(playerView)

                ExoPlayer.Builder(context)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build()
                    .also {
                        LogInstrumentation.d("ImaAdsManager", "ExoPlayer with ads created successfully")
                    }

            } catch (e: Exception) {
                LogInstrumentation.e("ImaAdsManager", "Error creating player with ads: ${e.message}")
                e.printStackTrace()
                // The caller still gets a working player, but without the ad-aware media source
                // factory, so items play without ads.
                ExoPlayer.Builder(context).build() // Fallback to regular player
            }
        } else {
            LogInstrumentation.d("ImaAdsManager", "Creating regular ExoPlayer (no ads)")
            ExoPlayer.Builder(context).build()
        }
    }

    /**
     * Provider for AdsLoader used in MediaSourceFactory
     */
    private fun adsLoaderProvider(
        adsConfiguration: MediaItem.AdsConfiguration
    ): AdsLoader? {
        LogInstrumentation.d("ImaAdsManager", "AdsLoaderProvider called for: ${adsConfiguration.adTagUri}")
        // The same shared loader is returned for every ad tag; the tag in the configuration is
        // only logged.
        return adsLoader
    }

    /**
     * Handle ad events from IMA
     */
    private fun handleAdEvent(adEvent: AdEvent) {
        LogInstrumentation.d("ImaAdsManager", "Ad event: ${adEvent.type} for player: $playerId")

        // Only the listed types reach the listener or the channel; any other type is only logged.
        when (adEvent.type) {
            AdEvent.AdEventType.STARTED -> {
                LogInstrumentation.d("ImaAdsManager", "Ad STARTED")
                notifyAdEvent("AD_STARTED", true)

                // Check if session is muted and apply to ad player
                if (PlaybackSessions.isSessionMuted(this.playerId)) {
                    val player = this.playerView?.player as? ExoPlayer
                    player?.setVolume(0.0f)
                }

                sendEvent("onAdStarted", mapOf(
                    "playerId" to playerId,
                    "adType" to adType
                ))
            }
            AdEvent.AdEventType.COMPLETED -> {
                LogInstrumentation.d("ImaAdsManager", "Ad COMPLETED")
                notifyAdEvent("AD_COMPLETED", false)
                sendEvent("onAdCompleted", mapOf(
                    "playerId" to playerId,
                    "adType" to adType
                ))
            }
            AdEvent.AdEventType.SKIPPED -> {
                LogInstrumentation.d("ImaAdsManager", "Ad SKIPPED")
                notifyAdEvent("AD_SKIPPED", false)
                sendEvent("onAdSkipped", mapOf(
                    "playerId" to playerId,
                    "adType" to adType
                ))
            }
            // Content pause and resume requests reach only the listener, not Dart; the Boolean
            // tells the listener whether an ad now owns playback.
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                LogInstrumentation.d("ImaAdsManager", "Content pause requested (ad starting)")
                notifyAdEvent("CONTENT_PAUSED_FOR_AD", true)
            }
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                LogInstrumentation.d("ImaAdsManager", "Content resume requested (ad finished)")
                notifyAdEvent("CONTENT_STARTED", false)
            }
            AdEvent.AdEventType.LOADED -> {
                LogInstrumentation.d("ImaAdsManager", "Ad LOADED")
                // Ad is loaded and ready to play
                sendEvent("onAdLoaded", mapOf(
                    "playerId" to playerId,
                    "adType" to adType
                ))
            }
            // The three quartile events map to the fixed progress values 25, 50 and 75, all sent
            // as onAdProgress.
            AdEvent.AdEventType.FIRST_QUARTILE -> {
                sendEvent("onAdProgress", mapOf(
                    "playerId" to playerId,
                    "progress" to 25,
                    "adType" to adType
                ))
            }
            AdEvent.AdEventType.MIDPOINT -> {
                sendEvent("onAdProgress", mapOf(
                    "playerId" to playerId,
                    "progress" to 50,
                    "adType" to adType
                ))
            }
            AdEvent.AdEventType.THIRD_QUARTILE -> {
                sendEvent("onAdProgress", mapOf(
                    "playerId" to playerId,
                    "progress" to 75,
                    "adType" to adType
                ))
            }
            AdEvent.AdEventType.CLICKED -> {
                sendEvent("onAdClicked", mapOf(
                    "playerId" to playerId,
                    "adType" to adType
                ))
            }
            else -> {
                LogInstrumentation.d("ImaAdsManager", "Unhandled ad event: ${adEvent.type}")
            }
        }
    }

    private fun handleAdError(adErrorEvent: AdErrorEvent) {
        // A missing error or code falls back to placeholder text, so the channel map never holds
        // null for either.
        val errorMsg = adErrorEvent.error?.message ?: "Unknown ad error"
        val errorCode = adErrorEvent.error?.errorCode?.toString() ?: "UNKNOWN"

        LogInstrumentation.e("ImaAdsManager", "Ad error: $errorMsg (Code: $errorCode)")

        // Handle specific error codes
        when {
            // Branches are tested in order with substring checks on the code's text. The first
            // match wins, and an unmatched code just skips the extra warning.
            errorCode.contains("303") || errorCode.contains("VAST_NO_ADS_AFTER_WRAPPER") -> {
                LogInstrumentation.w("ImaAdsManager", "VAST_NO_ADS_AFTER_WRAPPER - No ads available from ad server")
                LogInstrumentation.w("ImaAdsManager", "This may be normal if the ad server has no inventory")
            }
            errorCode.contains("301") || errorCode.contains("VAST_LOAD_TIMEOUT") -> {
                LogInstrumentation.w("ImaAdsManager", "VAST_LOAD_TIMEOUT - Ad request timed out")
            }
            errorCode.contains("1009") || errorCode.contains("UNKNOWN_AD_RESPONSE") -> {
                LogInstrumentation.w("ImaAdsManager", "UNKNOWN_AD_RESPONSE - Invalid VAST/VMAP response")
            }
            errorCode.contains("900") || errorCode.contains("VAST_MALFORMED_RESPONSE") -> {
                LogInstrumentation.w("ImaAdsManager", "VAST_MALFORMED_RESPONSE - Malformed XML response")
            }
        }

        // Notify that ad ended (even with error)
        notifyAdEvent("AD_ERROR", false)

        // Every error reports isAdPlaying false to the listener and sends onAdError, whether or
        // not a branch above matched.
        sendEvent("onAdError", mapOf(
            "playerId" to playerId,
            "error" to errorMsg,
            "errorCode" to errorCode,
            "adType" to adType
        ))
    }

    /**
     * Log and dispatch ad event to handler
     */
    private fun dispatchAdEvent(adEvent: AdEvent) {
        LogInstrumentation.d("ImaAdsManager", "Ad event: ${adEvent.type}")
        handleAdEvent(adEvent)
    }

    /**
     * Log and dispatch ad error to handler
     */
    private fun dispatchAdError(adErrorEvent: AdErrorEvent) {
        LogInstrumentation.e("ImaAdsManager", "Ad error: ${adErrorEvent.error?.message}")
        handleAdError(adErrorEvent)
    }

    /**
     * Set event listener for ad events
     */
    fun setEventListener(listener: (String, Boolean) -> Unit) {
        // Only one listener is kept; a later call replaces it and dispose clears it.
        this.eventListener = listener
        LogInstrumentation.d("ImaAdsManager", "Ad event listener set for player: $playerId")
    }

    /**
     * Notify ad event to listener
     */
    private fun notifyAdEvent(event: String, isAdPlaying: Boolean) {
        // Exceptions thrown by the listener are caught and logged here, so they do not propagate
        // back into the ad event handlers.
        try {
            LogInstrumentation.d("ImaAdsManager", "Notifying ad event: $event, isAdPlaying: $isAdPlaying")
            eventListener?.invoke(event, isAdPlaying)
        } catch (e: Exception) {
            LogInstrumentation.e("ImaAdsManager", "Error notifying ad event: ${e.message}")
        }
    }

    /**
     * Setup player with media item including ads
     */
    fun setupPlayer(player: ExoPlayer, mediaItem: MediaItem) {
        try {
            // The loader is attached to the player before the item is set, so it is bound to this
            // player when the ad-tagged item loads.
            if (adsEnabled && adsLoader != null) {
                LogInstrumentation.d("ImaAdsManager", "Setting up player with ads")
                adsLoader?.setPlayer(player)
                player.setMediaItem(mediaItem)
                LogInstrumentation.d("ImaAdsManager", "Player setup with ads completed")
            } else {
                LogInstrumentation.d("ImaAdsManager", "Setting up player without ads")
                player.setMediaItem(mediaItem)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("ImaAdsManager", "Error setting up player with media item: ${e.message}")
            e.printStackTrace()
            // Whatever failed, the item is still set so the content can play.
            player.setMediaItem(mediaItem)
        }
    }

    private fun sendEvent(event: String, data: Map<String, Any>) {
        try {
            // With no channel, events are dropped after a log line. Otherwise invokeMethod is
            // posted to the UI thread, since Flutter channel calls must run on the main thread.
            if (channel != null) {
                activity.runOnUiThread {
                    LogInstrumentation.d("ImaAdsManager", "Sending ad event: $event")
                    channel.invokeMethod(event, data)
                }
            } else {
                LogInstrumentation.d("ImaAdsManager", "MethodChannel not available, skipping event: $event")
            }
        } catch (e: Exception) {
            LogInstrumentation.e("ImaAdsManager", "Error sending ad event: ${e.message}")
        }
    }

    /**
     * Pause ads if playing
     */
    fun pauseAds() {
        try {
            LogInstrumentation.d("ImaAdsManager", "Ads pause requested")
        } catch (e: Exception) {
            LogInstrumentation.e("ImaAdsManager", "Error pausing ads: ${e.message}")
        }
    }

    /**
     * Resume ads if paused
     */
    fun resumeAds() {
        try {
            LogInstrumentation.d("ImaAdsManager", "Ads resume requested")
        } catch (e: Exception) {
            LogInstrumentation.e("ImaAdsManager", "Error resuming ads: ${e.message}")
        }
    }

    /**
     * Skip current ad
     */
    fun skipAd() {
        try {
            // Does nothing when no loader exists; a failure from the loader is only logged.
            adsLoader?.skipAd()
            LogInstrumentation.d("ImaAdsManager", "Ad skip requested")
        } catch (e: Exception) {
            LogInstrumentation.e("ImaAdsManager", "Error skipping ad: ${e.message}")
        }
    }

    /**
     * Release ads resources
     */
    fun dispose() {
        try {
            LogInstrumentation.d("ImaAdsManager", "Disposing IMA ads manager")

            // The loader is released before the references are cleared. Afterwards, adsEnabled
            // false and a null URL send createMediaItem, createPlayer and setupPlayer down their
            // no-ads paths.
            adsLoader?.release()
            adsLoader = null
            playerView = null
            adsEnabled = false
            adTagUrl = null
            eventListener = null

        } catch (e: Exception) {
            LogInstrumentation.e("ImaAdsManager", "Error disposing ads manager: ${e.message}")
        }
    }

    /**
     * Get ad type for this player
     */
    fun getAdType(): String {
        return adType
    }
}
