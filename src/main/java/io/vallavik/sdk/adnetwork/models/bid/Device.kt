/*
 * The OpenRTB device object, filled from the running device, its display and its default locale.
 */
package io.vallavik.sdk.adnetwork.models.bid

import android.content.Context
import android.os.Build
import com.google.gson.annotations.SerializedName
import java.util.Locale

class Device private constructor(
    @SerializedName("ua") val userAgent: String?,
    @SerializedName("make") val make: String,
    @SerializedName("model") val model: String,
    @SerializedName("os") val os: String,
    @SerializedName("osv") val osVersion: String,
    @SerializedName("language") val language: String,
    @SerializedName("w") val width: Int,
    @SerializedName("h") val height: Int,
) {
    companion object {
        /**
         * Builds a fresh description of this device; the screen size is in pixels.
         */
        fun getInstance(context: Context): Device {
            val metrics = context.resources.displayMetrics
            // http.agent is the system property holding the default HTTP user agent and may be
            // null, hence the nullable ua; language is the lowercase ISO 639 code of the default
            // locale.
            return Device(
                System.getProperty("http.agent"), Build.MANUFACTURER, Build.MODEL, "Android",
                Build.VERSION.RELEASE, Locale.getDefault().language, metrics.widthPixels, metrics.heightPixels
            )
        }
    }
}
