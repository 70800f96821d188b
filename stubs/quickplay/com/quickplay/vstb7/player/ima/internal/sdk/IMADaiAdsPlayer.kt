// Stand-in for the QuickPlay IMA DAI player's listener registry
// (com.quickplay.vstb7.player.ima.internal.sdk): only what this app calls.
package com.quickplay.vstb7.player.ima.internal.sdk

import com.quickplay.vstb7.player.ad.AdEventListener

interface IMADaiAdsPlayer {
    fun registerAdListener(listener: AdEventListener)
    fun unregisterAdListener(listener: AdEventListener)
}
