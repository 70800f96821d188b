/*
 * Adapts a QuickPlay ComposablePlayer to PlaybackEngine. Pause, play and stop go to the QuickPlay
 * player and, when its raw player is an ExoPlayer, to that ExoPlayer as well. Seek, volume,
 * position and playing state use only the ExoPlayer, and fall back to doing nothing, false or 0
 * when there is none.
 */
package com.news.graytv

import androidx.media3.exoplayer.ExoPlayer
import com.quickplay.vstb7.player.ComposablePlayer

class QuickPlayEngine(private val quickPlayPlayer: ComposablePlayer) : PlaybackEngine {
    val exoPlayer: ExoPlayer? get() = quickPlayPlayer.getRawPlayer() as? ExoPlayer

    override fun pause() {
        quickPlayPlayer.pause()
        exoPlayer?.pause()
    }

    override fun play() {
        quickPlayPlayer.play()
        exoPlayer?.play()
    }

    override fun stop() {
        quickPlayPlayer.pause()
        quickPlayPlayer.stop()
        exoPlayer?.stop()
    }

    override val isPlaying: Boolean get() = exoPlayer?.isPlaying ?: false

    override fun seekTo(positionMs: Long) {
        exoPlayer?.seekTo(positionMs)
    }

    override val currentPosition: Long get() = exoPlayer?.currentPosition ?: 0L

    override fun setVolume(value: Float) {
        exoPlayer?.volume = value
    }
}
