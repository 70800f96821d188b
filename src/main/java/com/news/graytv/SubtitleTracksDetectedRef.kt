/*
 * Function object that forwards detected subtitle tracks to the VideoPlayer's
 * onSubtitleTracksDetected.
 */
package com.news.graytv

class SubtitleTracksDetectedRef(private val receiver: VideoPlayer) : (List<SubtitleTrack>) -> Unit {
    override fun invoke(tracks: List<SubtitleTrack>) {
        receiver.onSubtitleTracksDetected(tracks)
    }
}
