/*
 * Describes one subtitle track, either embedded in the stream or loaded externally.
 */
package com.news.graytv

data class SubtitleTrack(
    val id: String,
    val url: String,
    val language: String,
    val label: String,
    val mimeType: String,
    val isDefault: Boolean,
    val isEmbedded: Boolean
)
