// Stand-in for the QuickPlay IMA DAI video-on-demand stream request.
package com.quickplay.vstb7.player.ima.model.ssai.vod

import com.quickplay.vstb7.player.ad.AdOverlayUIScope
import com.quickplay.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.quickplay.vstb7.player.model.MediaType

/**
 * Only holds its arguments; the stub player never reads them.
 */
class VodSSAIAdsRequest(
    adTagParams: Map<String, String>?,
    overlayViews: List<AdOverlayUIScope>,
    mediaType: MediaType,
    val contentSourceId: String,
    val videoID: String
) : SSAIAdsRequest(adTagParams, overlayViews, mediaType)
