/*
 * Holds the settings for one playback as an immutable value: stream, ad and subtitle URLs,
 * playback and UI flags, and the program titles and dates to show.
 */
package com.news.graytv

data class VideoConfig(
    val streamUrl: String,
    val adUrl: String?,
    val autoPlay: Boolean,
    val showAds: Boolean,
    val adType: String?,
    val fullscreen: Boolean,
    val videoType: String,
    val contentName: String,
    val onNowProgramTitle: String,
    val onNextProgramTitle: String,
    val onNowEndDate: String,
    val onNextStartDate: String,
    val callLetters: String,
    val subtitleUrl: String?,
    val subtitlesEnabled: Boolean,
    val showPiPButton: Boolean,
    val useQuickPlay: Boolean,
    val contentId: String?,
    val catalogType: String?,
)
