// Stand-in for the QuickPlay player's ad types (com.quickplay.vstb7.player.ad): only what this
// app uses.
package com.quickplay.vstb7.player.ad

import android.view.View

/** A view over the player that ad measurement is told about, with its purpose code. */
class AdOverlayUIScope(val view: View, val purpose: Int)

interface AdPlaybackPolicy

/** Told when an inserted ad break starts and ends. */
interface AdEventListener {
    fun onAdBreakStarted()
    fun onAdBreakEnded()
}
