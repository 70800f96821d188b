/*
 * Adapts an ExoPlayer to the PlaybackEngine interface by forwarding each property read and call
 * straight to the wrapped player.
 */
package com.news.graytv

import androidx.media3.exoplayer.ExoPlayer

class ExoPlaybackEngine(private val exoPlayer: ExoPlayer) : PlaybackEngine {
    override val currentPosition: Long get() = exoPlayer.currentPosition
    override val isPlaying: Boolean get() = exoPlayer.isPlaying
    override fun pause() { exoPlayer.pause() }
    override fun play() { exoPlayer.play() }
    override fun seekTo(positionMs: Long) { exoPlayer.seekTo(positionMs) }
    /**
     * Writes the player's volume property and passes the value through unchanged.
     */
    override fun setVolume(value: Float) { exoPlayer.volume = value }
    override fun stop() { exoPlayer.stop() }
}
