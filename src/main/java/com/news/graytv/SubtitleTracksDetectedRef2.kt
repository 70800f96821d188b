/*
 * Passes each detected subtitle track list straight to the receiver VideoPlayer's
 * onSubtitleTracksDetected.
 */
package com.news.graytv

class SubtitleTracksDetectedRef2(private val receiver: VideoPlayer) : (List<SubtitleTrack>) -> Unit {
    override fun invoke(tracks: List<SubtitleTrack>) {
        receiver.onSubtitleTracksDetected(tracks)
    }
}
