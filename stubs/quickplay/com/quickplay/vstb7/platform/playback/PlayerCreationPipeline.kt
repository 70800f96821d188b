// Stand-in for the QuickPlay platform's playback pipeline (com.quickplay.vstb7.platform.playback):
// only the content-authorization step this app calls.
package com.quickplay.vstb7.platform.playback

import com.quickplay.vstb7.async.Result
import com.quickplay.vstb7.error.Error
import com.quickplay.vstb7.platform.ContentAuthorizer
import com.quickplay.vstb7.platform.PlatformAuthorizer
import com.quickplay.vstb7.platform.model.ContentAuthorizationToken
import com.quickplay.vstb7.platform.model.PlatformAsset

object PlayerCreationPipeline {
    /** With no [platformAuthorizer], the one built for the content authorizer's app signs in. */
    fun contentAuthorizationPipeline(
        contentAuthorizer: ContentAuthorizer,
        platformAuthorizer: PlatformAuthorizer?
    ): ContentAuthorizationPipeline = ContentAuthorizationPipeline(contentAuthorizer, platformAuthorizer)
}

class ContentAuthorizationPipeline internal constructor(
    private val contentAuthorizer: ContentAuthorizer,
    private val platformAuthorizer: PlatformAuthorizer?
) {
    suspend fun await(asset: PlatformAsset): Result<ContentAuthorizationToken, Error> =
        contentAuthorizer.authorize(asset, platformAuthorizer)
}
