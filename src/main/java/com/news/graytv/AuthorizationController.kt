/*
 * Builds the streaming platform's authorizers once per instance and runs content authorization for
 * one asset on request. Construction creates a PlatformAuthorizer from client credentials, the
 * property header and a user token taken from QuickPlayConfig. It then creates a ContentAuthorizer
 * tied to a device-info client that reports TV or mobile. authorizeContent turns its string
 * arguments into a PlatformAsset and passes it through the content authorization pipeline on the
 * main dispatcher. It reports the outcome to whatever listener is set at that moment, so callers
 * set listener before calling it or the result is dropped.
 */
package com.news.graytv

import android.app.Application
import android.content.pm.PackageManager
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.quickplay.vstb7.async.Callback
import com.quickplay.vstb7.async.Result
import com.quickplay.vstb7.error.Error
import com.quickplay.vstb7.platform.ContentAuthorizer
import com.quickplay.vstb7.platform.DefaultDeviceInfoPlatformClient
import com.quickplay.vstb7.platform.PlatformAuthConfig
import com.quickplay.vstb7.platform.PlatformAuthorizer
import com.quickplay.vstb7.platform.PlatformClient
import com.quickplay.vstb7.platform.UserAuthorizationData
import com.quickplay.vstb7.platform.UserAuthorizationDelegate
import com.quickplay.vstb7.platform.model.ConsumptionType
import com.quickplay.vstb7.platform.model.Delivery
import com.quickplay.vstb7.platform.model.DrmType
import com.quickplay.vstb7.platform.model.MediaType
import com.quickplay.vstb7.platform.model.PlatformAsset
import com.quickplay.vstb7.platform.model.PlaybackMode
import com.quickplay.vstb7.platform.model.Quality
import com.quickplay.vstb7.platform.playback.PlayerCreationPipeline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Instrumented
class AuthorizationController(private val context: Application, private val serverConfig: QuickPlayServerConfig) {

    var listener: QuickplayAuthorizationManagerListener? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this log comes
     * before both authorizers are built, and the second init block runs only after both exist.
     */
    init {
        LogInstrumentation.d("QuickplayAuthManager", "Initializing QuickplayAuthorizationManager")
    }

    /**
     * Built before contentAuthorizer because of declaration order; both are fixed for the life of
     * this instance.
     */
    val platformAuthorizer: PlatformAuthorizer = createPlatformAuthorizer()

    val contentAuthorizer: ContentAuthorizer = createContentAuthorizer()

    init {
        LogInstrumentation.d("QuickplayAuthManager", "QuickplayAuthorizationManager initialized")
    }

    private fun createPlatformAuthorizer(): PlatformAuthorizer {
        val config = PlatformAuthConfig.Builder()
            .id(QuickPlayConfig.getClientId())
            .secret(QuickPlayConfig.getClientSecret())
            .xClientId(QuickPlayConfig.getXClientId())
            .tokenEndPointURL("https://auth.platform-api.example/oauth2/token")
            .headers(getHeaders())
            .build()

        return PlatformAuthorizer.Builder()
            .withConfig(config)
            .userAuthorizationDelegate(object : UserAuthorizationDelegate {
                // Each token request is answered at once with whatever
                // QuickPlayConfig.getQpatToken() returns at that moment and a null error.
                override fun fetchUserAuthorizationToken(callback: Callback<UserAuthorizationData, Error>) {
                    callback.complete(UserAuthorizationData(QuickPlayConfig.getQpatToken()), null)
                }
            })
            .build(context)
    }

    private fun createContentAuthorizer(): ContentAuthorizer {
        return ContentAuthorizer.Builder(
            context,
            "https://device-register.platform-api.example",
            "https://playback-auth.platform-api.example"
        ).platformClient(createPlatformClient()).build()
    }

    private fun createPlatformClient(): PlatformClient {
        // Leanback support marks a TV device, so a TV reports "androidtv" and any other device
        // reports "androidmobile".
        val isTv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

        return DefaultDeviceInfoPlatformClient(
            QuickPlayConfig.getDeviceId(),
            if (isTv) "androidtv" else "androidmobile"
        )
    }

    /**
     * Only the exact string "VOD" maps to VOD; any other value, including "vod" or an empty
     * string, becomes LIVE.
     */
    private fun parseConsumptionType(type: String): ConsumptionType = when (type) {
        "VOD" -> ConsumptionType.VOD
        else -> ConsumptionType.LIVE
    }

    /**
     * The map holds just the x-property-id header and is handed to the auth config when it is
     * built.
     */
    private fun getHeaders(): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["x-property-id"] = QuickPlayConfig.getXPropertyId()
        return headers
    }

    /**
     * Returns at once, because the work runs in a new coroutine on the main dispatcher, so
     * listener callbacks run on the main thread.
     */
    fun authorizeContent(contentId: String, consumptionType: String, catalogType: String, mediaType: String) {
        LogInstrumentation.d("QuickplayAuthManager", "Authorizing content: $contentId ($consumptionType, $catalogType)")

        // Use coroutine for async authorization
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A blank id (empty or whitespace only) is rejected with code -1 before any asset
                // is built or the pipeline is called.
                if (contentId.isBlank()) {
                    listener?.onAuthorizationError("Invalid content ID", -1)
                    return@launch
                }

                // Only "DASH" selects DASH and everything else selects HLS. Playback mode is LIVE
                // only for the exact string "LIVE", so "EVENT" yields ConsumptionType.LIVE with a
                // null playback mode. DRM, delivery and quality are fixed.
                val asset = PlatformAsset(
                    contentId,
                    if (mediaType == "DASH") MediaType.DASH else MediaType.HLS,
                    parseConsumptionType(consumptionType),
                    catalogType,
                    DrmType.NONE,
                    Delivery.STREAMING,
                    Quality.HIGH,
                    if (consumptionType == "LIVE") PlaybackMode.LIVE else null
                )

                val authPipeline = PlayerCreationPipeline.contentAuthorizationPipeline(
                    contentAuthorizer,
                    null
                )

                val result = authPipeline.await(asset)

                when (result) {
                    is Result.Success -> {
                        LogInstrumentation.d("QuickplayAuthManager", "Authorization succeeded")
                        // The caller's original consumption type string is passed back alongside
                        // the authorized value.
                        listener?.onAuthorizationSuccess(result.value, consumptionType)
                    }
                    is Result.Failure -> {
                        LogInstrumentation.e("QuickplayAuthManager", "Authorization failed: ${result.value.errorMessage}")
                        // The listener gets the internal error's message when there is one and a
                        // generic text otherwise, while the log records the top-level message. The
                        // code always comes from the top-level error.
                        val errorMessage = result.value.internalError?.errorMessage ?: "Authorization failed"
                        listener?.onAuthorizationError(errorMessage, result.value.errorCode)
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown in the try block, including one thrown by a listener
                // callback, ends here and is reported as code -1 with its message.
                LogInstrumentation.e("QuickplayAuthManager", "Authorization exception: ${e.message}")
                listener?.onAuthorizationError("Unexpected error: ${e.message}", -1)
            }
        }
    }

    companion object
}
