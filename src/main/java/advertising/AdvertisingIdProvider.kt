package advertising

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * The device's advertising id, from Google Play services. It blocks, so call it off the main
 * thread; it throws where Play services are missing.
 */
object AdvertisingIdProvider {
    fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info =
        AdvertisingIdClient.getAdvertisingIdInfo(context)
}
