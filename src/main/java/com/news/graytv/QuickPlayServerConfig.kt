/*
 * Bundles the QuickPlay service endpoints with client and device credentials. The credential
 * defaults call the QuickPlayConfig getters when an instance is constructed, so
 * QuickPlayConfig.configure must run first or these fields hold empty strings. Later configure
 * calls do not change an instance that already exists.
 */
package com.news.graytv

data class QuickPlayServerConfig(
    private val platformAuthEndPoint: String = "https://auth-platform.api.video-platform.example/oauth2/token",
    private val contentAuthEndPoint: String = "https://playback-auth-service.api.video-platform.example",
    private val deviceRegistrationEndPoint: String = "https://device-register-service.api.video-platform.example",
    private val streamConcurrencyEndPoint: String = "https://stream-cloud.api.video-platform.example/",
    val heartBeatEndPoint: String = "https://heartbeat-service.api.video-platform.example/",
    private val clientId: String = QuickPlayConfig.getClientId(),
    private val clientSecret: String = QuickPlayConfig.getClientSecret(),
    private val xClientId: String = QuickPlayConfig.getXClientId(),
    val deviceId: String = QuickPlayConfig.getDeviceId(),
    private val xPropertyId: String = QuickPlayConfig.getXPropertyId(),
    private val qpatToken: String = QuickPlayConfig.getQpatToken(),
)
