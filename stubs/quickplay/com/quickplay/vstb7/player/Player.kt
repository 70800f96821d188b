// Stand-in for the QuickPlay player (com.quickplay.vstb7.player): only the members this app
// calls. A built player hands on to a media3 ExoPlayer that plays the media URL; getRawPlayer()
// returns that ExoPlayer, and seeks, positions and durations read and drive it.
package com.quickplay.vstb7.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.quickplay.vstb7.player.model.DRMScheme
import com.quickplay.vstb7.player.model.MediaType

interface Player {
    fun play()
    fun pause()
    fun stop()
    fun seek(positionMs: Long)
    fun seekBack()
    fun seekForward()
    fun getCurrentWindowDurationMs(): Long
    fun getCurrentTimeInWindowMs(): Long
    fun getRawPlayer(): Any?
}

interface ComposablePlayer : Player

/** Every player this stand-in builds is composable already. */
fun composablePlayerWith(player: Player): ComposablePlayer =
    player as? ComposablePlayer ?: throw IllegalArgumentException("${player.javaClass.name} cannot be composed")

/** Prepares [mediaURL] at once; ExoPlayer tells the container from the URL. */
open class ExoBackedPlayer(context: Context, mediaURL: String, drmLicenseURL: String?, drmScheme: DRMScheme) : ComposablePlayer {
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build().apply {
        val item = MediaItem.Builder().setUri(mediaURL)
        if (drmScheme == DRMScheme.WIDEVINE) {
            item.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(drmLicenseURL).build())
        }
        setMediaItem(item.build())
        prepare()
    }

    override fun play() = exoPlayer.play()
    override fun pause() = exoPlayer.pause()
    override fun stop() = exoPlayer.stop()
    override fun seek(positionMs: Long) = exoPlayer.seekTo(positionMs)
    override fun seekBack() = exoPlayer.seekBack()
    override fun seekForward() = exoPlayer.seekForward()
    override fun getCurrentWindowDurationMs(): Long = exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: 0L
    override fun getCurrentTimeInWindowMs(): Long = exoPlayer.currentPosition
    override fun getRawPlayer(): ExoPlayer = exoPlayer
}

class PlayerBuilder {
    private var mediaURL: String? = null
    private var drmLicenseURL: String? = null
    private var mediaType = MediaType.HLS
    private var drmScheme = DRMScheme.NONE

    fun mediaURL(value: String) = apply { mediaURL = value }
    fun drmLicenseURL(value: String?) = apply { drmLicenseURL = value }
    fun mediaType(value: MediaType) = apply { mediaType = value }
    fun drmScheme(value: DRMScheme) = apply { drmScheme = value }

    fun build(context: Context): Player =
        ExoBackedPlayer(context, requireNotNull(mediaURL) { "No media URL" }, drmLicenseURL, drmScheme)
}
