/*
 * Holds process-wide QuickPlay, New Relic and station settings in one singleton that configure
 * fills from a string map and the getters read back. Each getter turns a missing value into an
 * empty string, and the RDP flag into a boolean, so callers never see null. Until configure runs,
 * every getter returns these defaults. A later call replaces all fields, and any key absent from
 * the new map sets its field back to null.
 */
package com.news.graytv

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

@Instrumented
object QuickPlayConfig {
    private var clientId: String? = null
    private var clientSecret: String? = null
    private var xClientId: String? = null
    private var qpatToken: String? = null
    private var deviceId: String? = null
    private var xPropertyId: String? = null
    private var newRelicAppToken: String? = null
    private var newRelicEventType: String? = null
    private var appName: String? = null
    private var appStoreUrl: String? = null
    private var useRdp: String? = null
    private var station: String? = null
    private var property: String? = null

    /**
     * Lookups use exact, case-sensitive keys, and the event type is read from the key
     * newRelicPrimaryEventType rather than newRelicEventType.
     */
    fun configure(config: Map<String, String>) {
        clientId = config["clientId"]
        clientSecret = config["clientSecret"]
        xClientId = config["xClientId"]
        qpatToken = config["qpatToken"]
        deviceId = config["deviceId"]
        xPropertyId = config["xPropertyId"]
        newRelicAppToken = config["newRelicAppToken"]
        newRelicEventType = config["newRelicPrimaryEventType"]
        appName = config["appName"]
        appStoreUrl = config["appStoreUrl"]
        useRdp = config["useRdp"]
        station = config["station"]
        property = config["property"]

        LogInstrumentation.d("QuickPlayConfigManager", "QuickPlay Configuration Updated:")
        LogInstrumentation.d("QuickPlayConfigManager", "  Client ID: ${clientId ?: "NIL"}")
        // Secret-like values, including the device ID, are logged only as SET or NIL through
        // describeSetState, while IDs, names, URLs and flags are logged as their raw values.
        LogInstrumentation.d("QuickPlayConfigManager", "  Client Secret: ${describeSetState(clientSecret)}")
        LogInstrumentation.d("QuickPlayConfigManager", "  X-Client-Id: ${xClientId ?: "NIL"}")
        LogInstrumentation.d("QuickPlayConfigManager", "  QPAT Token: ${describeSetState(qpatToken)}")
        LogInstrumentation.d("QuickPlayConfigManager", "  Device ID: ${describeSetState(deviceId)}")
        LogInstrumentation.d("QuickPlayConfigManager", "  X-Property-Id: ${xPropertyId ?: "NIL"}")
        LogInstrumentation.d("QuickPlayConfigManager", "  New Relic Token: ${describeSetState(newRelicAppToken)}")
        LogInstrumentation.d("QuickPlayConfigManager", "  Event Type: ${newRelicEventType ?: "NIL"}")
        LogInstrumentation.d("QuickPlayConfigManager", "  App Name: ${appName ?: "NIL"}")
        LogInstrumentation.d("QuickPlayConfigManager", "  App Store Url: ${appStoreUrl ?: "NIL"}")
        LogInstrumentation.d("QuickPlayConfigManager", "  Use RDP: ${useRdp ?: "NIL"}")
        LogInstrumentation.d("QuickPlayConfigManager", "  Station: ${station ?: "NIL"}")
        LogInstrumentation.d("QuickPlayConfigManager", "  Property: ${property ?: "NIL"}")
    }

    fun getClientId(): String {
        // An absent key yields an empty string, so callers cannot tell a missing client ID from
        // one configured as empty.
        return clientId ?: ""
    }

    fun getClientSecret(): String {
        return clientSecret ?: ""
    }

    fun getXClientId(): String {
        return xClientId ?: ""
    }

    fun getQpatToken(): String {
        return qpatToken ?: ""
    }

    fun getDeviceId(): String {
        return deviceId ?: ""
    }

    fun getXPropertyId(): String {
        return xPropertyId ?: ""
    }

    fun getNewRelicAppToken(): String {
        return newRelicAppToken ?: ""
    }

    fun getNewRelicEventType(): String {
        return newRelicEventType ?: ""
    }

    fun getAppName(): String {
        return appName ?: ""
    }

    fun getAppStoreUrl(): String {
        return appStoreUrl ?: ""
    }

    fun getUseRdp(): Boolean {
        // Only the exact lowercase string true enables this flag; True, 1 or a missing key all
        // give false.
        return useRdp == "true"
    }

    fun getStation(): String {
        return station ?: ""
    }

    fun getProperty(): String {
        return property ?: ""
    }

    /**
     * Null, empty or whitespace-only input gives NIL, so a blank secret is reported the same as an
     * absent one, and anything else gives SET.
     */
    fun describeSetState(value: String?): String {
        return when {
            value.isNullOrBlank() -> "NIL"
            else -> "SET"
        }
    }
}
