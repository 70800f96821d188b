// Stand-in for the QuickPlay platform's sign-in and content authorization
// (com.quickplay.vstb7.platform): only the members this app calls. Sign-in is a plain stand-in
// that asks the app's delegate for the user token. Content authorization is a small working
// replacement of the playback-authorization service: it answers from the catalog file that the
// system property quickplay.catalog names (JSON: content id -> contentURL, mediaType, drmType,
// licenseURL, heartbeatFlag, heartbeatToken, assetKey, contentSourceId, adParams).
package com.quickplay.vstb7.platform

import android.content.Context
import com.quickplay.vstb7.async.Callback
import com.quickplay.vstb7.async.Result
import com.quickplay.vstb7.error.Error
import com.quickplay.vstb7.platform.model.ContentAuthorizationToken
import com.quickplay.vstb7.platform.model.DrmType
import com.quickplay.vstb7.platform.model.MediaType
import com.quickplay.vstb7.platform.model.PlatformAsset
import org.json.JSONObject
import java.io.File
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * This stub only stores these settings: it fetches no token from tokenEndPointURL with the id and
 * secret, so sign-in here rests on the delegate's user token alone.
 */
class PlatformAuthConfig private constructor(
    val id: String,
    val secret: String,
    val xClientId: String,
    val tokenEndPointURL: String,
    val headers: Map<String, String>
) {
    class Builder {
        private var id = ""
        private var secret = ""
        private var xClientId = ""
        private var tokenEndPointURL = ""
        private var headers = emptyMap<String, String>()

        fun id(value: String) = apply { id = value }
        fun secret(value: String) = apply { secret = value }
        fun xClientId(value: String) = apply { xClientId = value }
        fun tokenEndPointURL(value: String) = apply { tokenEndPointURL = value }
        fun headers(value: Map<String, String>) = apply { headers = value }
        fun build() = PlatformAuthConfig(id, secret, xClientId, tokenEndPointURL, headers)
    }
}

class UserAuthorizationData(val userToken: String)

interface UserAuthorizationDelegate {
    fun fetchUserAuthorizationToken(callback: Callback<UserAuthorizationData, Error>)
}

/** Signs the user in; the authorizer built last for an app is the one its content authorizer uses. */
class PlatformAuthorizer private constructor(
    val config: PlatformAuthConfig,
    private val delegate: UserAuthorizationDelegate?
) {
    class Builder {
        private var config = PlatformAuthConfig.Builder().build()
        private var delegate: UserAuthorizationDelegate? = null

        fun withConfig(value: PlatformAuthConfig) = apply { config = value }
        fun userAuthorizationDelegate(value: UserAuthorizationDelegate) = apply { delegate = value }
        fun build(context: Context) = PlatformAuthorizer(config, delegate).also {
            synchronized(byApp) { byApp[context.applicationContext] = it }
        }
    }

    /** The user's token from the delegate; a missing or blank one fails. */
    internal suspend fun userAuthorization(): Result<UserAuthorizationData, Error> = suspendCoroutine { continuation ->
        val delegate = delegate ?: return@suspendCoroutine continuation.resume(
            Result.Failure(Error(USER_NOT_AUTHORIZED, "No user authorization delegate"))
        )
        delegate.fetchUserAuthorizationToken { data, error ->
            continuation.resume(
                when {
                    error != null -> Result.Failure(error)
                    data == null || data.userToken.isBlank() ->
                        Result.Failure(Error(USER_NOT_AUTHORIZED, "The user authorization token is blank"))
                    else -> Result.Success(data)
                }
            )
        }
    }

    companion object {
        const val USER_NOT_AUTHORIZED = 401
        private val byApp = WeakHashMap<Context, PlatformAuthorizer>()

        internal fun of(context: Context): PlatformAuthorizer? = synchronized(byApp) { byApp[context.applicationContext] }
    }
}

interface PlatformClient

class DefaultDeviceInfoPlatformClient(val deviceId: String, val deviceName: String) : PlatformClient

/**
 * Nothing in this stub reads deviceRegistrationURL or playbackAuthorizationURL: no device is
 * registered and no request goes to the playback-authorization service, and authorize answers from
 * the local catalog file instead.
 */
class ContentAuthorizer private constructor(
    private val context: Context,
    val deviceRegistrationURL: String,
    val playbackAuthorizationURL: String,
    val platformClient: PlatformClient?
) {
    class Builder(
        private val context: Context,
        private val deviceRegistrationURL: String,
        private val playbackAuthorizationURL: String
    ) {
        private var platformClient: PlatformClient? = null

        fun platformClient(value: PlatformClient) = apply { platformClient = value }
        fun build() = ContentAuthorizer(context, deviceRegistrationURL, playbackAuthorizationURL, platformClient)
    }

    /**
     * Signs the user in, then looks the content up in the catalog. Every failure is an outer
     * "Content authorization failed" whose internalError says why.
     */
    internal suspend fun authorize(asset: PlatformAsset, platformAuthorizer: PlatformAuthorizer?): Result<ContentAuthorizationToken, Error> {
        val signIn = platformAuthorizer ?: PlatformAuthorizer.of(context)
            ?: return failure(PlatformAuthorizer.USER_NOT_AUTHORIZED, "No platform authorizer was built")
        val user = signIn.userAuthorization()
        if (user is Result.Failure) return failure(user.value.errorCode, user.value.errorMessage)
        if (asset.contentId.isBlank()) return failure(CONTENT_NOT_FOUND, "The content id is blank")
        val catalog = try {
            JSONObject(File(System.getProperty(CATALOG_PROPERTY) ?: "").readText())
        } catch (e: Exception) {
            return failure(SERVICE_UNAVAILABLE, "No catalog at $CATALOG_PROPERTY: ${e.message}")
        }
        val entry = catalog.optJSONObject(asset.contentId)
            ?: return failure(CONTENT_NOT_FOUND, "Unknown content id: ${asset.contentId}")
        return Result.Success(
            ContentAuthorizationToken(
                contentID = asset.contentId,
                mediaType = MediaType.valueOf(entry.optString("mediaType", asset.mediaType.name)),
                consumptionType = asset.consumptionType,
                contentURL = entry.getString("contentURL"),
                licenseURL = entry.stringOrNull("licenseURL"),
                drmType = DrmType.valueOf(entry.optString("drmType", DrmType.NONE.name)),
                heartbeatFlag = if (entry.has("heartbeatFlag")) entry.getBoolean("heartbeatFlag") else null,
                heartbeatToken = entry.stringOrNull("heartbeatToken"),
                assetKey = entry.stringOrNull("assetKey"),
                contentSourceId = entry.stringOrNull("contentSourceId"),
                custom = entry.optJSONObject("adParams")?.let { params ->
                    mapOf("adParams" to params.keys().asSequence().associateWith { params.getString(it) })
                }
            )
        )
    }

    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

    private fun failure(code: Int, why: String): Result<Nothing, Error> =
        Result.Failure(Error(code, "Content authorization failed", Error(code, why)))

    companion object {
        const val CATALOG_PROPERTY = "quickplay.catalog"
        const val CONTENT_NOT_FOUND = 404
        const val SERVICE_UNAVAILABLE = 503
    }
}
