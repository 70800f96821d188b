package com.news.graytv

import com.quickplay.vstb7.platform.model.ContentAuthorizationToken

/**
 * Receives the outcome of AuthorizationController.authorizeContent on the main thread.
 */
interface QuickplayAuthorizationManagerListener {
    fun onAuthorizationSuccess(token: ContentAuthorizationToken, consumptionType: String)
    fun onAuthorizationError(message: String, code: Int)
}
