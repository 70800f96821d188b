/*
 * Hands one content item and its optional authorization token to VideoPlayer.buildQuickPlayer as a
 * suspend call.
 */
package com.news.graytv

import com.quickplay.vstb7.platform.model.ContentAuthorizationToken

class AuthorizationCoroutine(private val videoPlayer: VideoPlayer, private val token: ContentAuthorizationToken?, private val contentItem: VideoConfig) {
    suspend fun run(): Unit = videoPlayer.buildQuickPlayer(token, contentItem)
}
