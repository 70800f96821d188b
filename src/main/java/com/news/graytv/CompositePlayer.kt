/*
 * Wraps a raw media3 Player so that UI code sees a single player, while duration, position and
 * seeking go to the QuickPlay player instead of the wrapped one. Commands come from the raw
 * player, with the current-media-item command forced on and the timeline command hidden. Every
 * call not overridden here falls through ForwardingPlayer to the raw player.
 */
package com.news.graytv

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi

@UnstableApi
class CompositePlayer(
    private val rawExoplayer: Player,
    val qpPlayer: com.quickplay.vstb7.player.Player
) : ForwardingPlayer(rawExoplayer) {

    /**
     * Adds COMMAND_GET_CURRENT_MEDIA_ITEM even when the raw player does not report it, and never
     * reports COMMAND_GET_TIMELINE, as isCommandAvailable.
     */
    override fun getAvailableCommands(): Player.Commands {
        return Player.Commands.Builder()
            .addAll(rawExoplayer.availableCommands)
            .addAll(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
            .remove(Player.COMMAND_GET_TIMELINE)
            .build()
    }

    override fun getContentDuration(): Long {
        return qpPlayer.getCurrentWindowDurationMs()
    }

    override fun getContentPosition(): Long {
        return qpPlayer.getCurrentTimeInWindowMs()
    }

    override fun isCommandAvailable(command: Int): Boolean {
        // The timeline is never reported as available
        if (command == Player.COMMAND_GET_TIMELINE) {
            return false
        }
        // Reads the getAvailableCommands override above, so the forced current-media-item command
        // also counts as available here.
        return availableCommands.contains(command)
    }

    override fun seekBack() {
        qpPlayer.seekBack()
    }

    override fun seekForward() {
        qpPlayer.seekForward()
    }

    override fun seekTo(positionMs: Long) {
        qpPlayer.seek(positionMs)
    }
}
