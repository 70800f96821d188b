// Stand-in for the QuickPlay IMA DAI live stream request.
package com.quickplay.vstb7.player.ima.model.ssai.live

import com.quickplay.vstb7.player.ad.AdOverlayUIScope
import com.quickplay.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.quickplay.vstb7.player.model.MediaType

class LiveSSAIAdsRequest(
    adTagParams: Map<String, String>?,
    overlayViews: List<AdOverlayUIScope>,
    mediaType: MediaType,
    val assetKey: String
) : SSAIAdsRequest(adTagParams, overlayViews, mediaType)
