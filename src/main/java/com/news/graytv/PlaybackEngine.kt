package com.news.graytv

/**
 * What the player buttons and controllers drive, whichever player plays the content
 * (ExoPlaybackEngine for plain streams, QuickPlayEngine for QuickPlay content).
 */
interface PlaybackEngine {
    val currentPosition: Long
    val isPlaying: Boolean
    fun pause()
    fun play()
    fun stop()
    fun seekTo(positionMs: Long)
    fun setVolume(value: Float)
}
