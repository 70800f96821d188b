package com.news.graytv

import android.app.Application
import androidx.media3.common.util.UnstableApi

/**
 * The app: starts PlaybackSessions and, once Dart has configured QuickPlay, holds the QuickPlay
 * authorization controller and player factory that the players use.
 */
@UnstableApi
class MyApplication : Application() {
    var authorizationController: AuthorizationController? = null
        private set
    var playerFactory: PlaybackPlayerFactory? = null
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        PlaybackSessions.init(this)
    }

    /**
     * Builds both from the QuickPlay settings configured now; QuickPlayServerConfig reads them
     * when it is built.
     */
    fun initAuthorizationManager() {
        authorizationController = AuthorizationController(this, QuickPlayServerConfig())
        playerFactory?.cleanUp()
        playerFactory = PlaybackPlayerFactory(this, QuickPlayServerConfig(), NewRelicAnalytics())
    }

    companion object {
        private lateinit var instance: MyApplication

        fun getInstance(): MyApplication = instance
    }
}
