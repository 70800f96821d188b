// Stand-in for the QuickPlay player's default ad cue-point policy
// (com.quickplay.vstb7.player.ad.cuepoint.policy): it only keeps the rules it is given.
package com.quickplay.vstb7.player.ad.cuepoint.policy

import com.quickplay.vstb7.player.ad.AdPlaybackPolicy

class DefaultAdCuePointPlaybackPolicy : AdPlaybackPolicy {
    var adPlaybackRules: List<Int> = emptyList()
        private set

    fun setAdPlaybackRules(vararg rules: Int) {
        adPlaybackRules = rules.toList()
    }
}
