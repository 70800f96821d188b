// Stand-in for the QuickPlay player's model types (com.quickplay.vstb7.player.model): only what
// this app uses.
package com.quickplay.vstb7.player.model

enum class DRMScheme { NONE, WIDEVINE }

enum class MediaType { DASH, HLS }

class PlaybackProperties private constructor(val preferredMaxBitrate: Int, val preferredMinBitrate: Int) {
    class Builder {
        private var preferredMaxBitrate = Int.MAX_VALUE
        private var preferredMinBitrate = 0

        fun preferredMaxBitrate(value: Int) = apply { preferredMaxBitrate = value }
        fun preferredMinBitrate(value: Int) = apply { preferredMinBitrate = value }
        fun build() = PlaybackProperties(preferredMaxBitrate, preferredMinBitrate)
    }
}
