/*
 * Reads the advertising ID by reflection and records it, with an ad-tracking flag, in the "device"
 * map that DeviceInfoCollector.collectDeviceInfo stores; if getValueMap yields no such map,
 * collect returns at once.
 */
package app.events

import android.content.Context
import io.vallavik.sdk.Vallavik
import java.lang.reflect.InvocationTargetException

class AdvertisingIdCollector(private val deviceInfo: DeviceInfoCollector, private val context: Context) {

    fun collect() {
        val map = deviceInfo.getValueMap("device", DeviceInfoCollector.DeviceMap::class.java) ?: return
        try {
            // getAdvertisingIdInfo is static, so it is invoked with a null receiver.
            val clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val infoMethod = clientClass.getMethod("getAdvertisingIdInfo", Context::class.java)
            val adInfo = infoMethod.invoke(null, context)

            val isLatEnabledMethod = adInfo.javaClass.getMethod("isLimitAdTrackingEnabled")
            val isLatEnabled = (isLatEnabledMethod.invoke(adInfo)) as Boolean
            // With limit-ad-tracking on, only adTrackingEnabled=false is written and the ID is
            // never read.
            if (isLatEnabled) {
                Vallavik.debug("Not collecting advertising ID because isLimitAdTrackingEnabled (Google Play Services) is true.")
                map.put("adTrackingEnabled", false)
                return
            }

            val getIdMethod = adInfo.javaClass.getMethod("getId")
            var adId = getIdMethod.invoke(adInfo) as String?
            if (!adId.isNullOrEmpty()) {
                map.put("advertisingId", adId)
            }

            map.put("adTrackingEnabled", true)
            Vallavik.debug("Collect advertisingId $adId")
        } catch (e: InvocationTargetException) {
            // Exceptions from the invoked methods arrive wrapped, so the cause's message is
            // logged; no entry is written, since each put comes after the last reflected call on
            // its path.
            val cause = e.cause
            val message = cause?.message
            Vallavik.debug("Not collecting advertising ID because: $message")

        }
    }
}
