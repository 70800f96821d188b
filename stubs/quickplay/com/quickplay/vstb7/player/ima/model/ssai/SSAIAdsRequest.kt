// Stand-in for the QuickPlay IMA DAI stream requests (com.quickplay.vstb7.player.ima.model.ssai).
package com.quickplay.vstb7.player.ima.model.ssai

import com.quickplay.vstb7.player.ad.AdOverlayUIScope
import com.quickplay.vstb7.player.model.MediaType

abstract class SSAIAdsRequest(
    val adTagParams: Map<String, String>?,
    val overlayViews: List<AdOverlayUIScope>,
    val mediaType: MediaType
)
