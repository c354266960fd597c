/*
 * OpenRTB native link: the click URL, its click trackers and a fallback URL.
 */
package io.vallavik.sdk.adnetwork.models.bid

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class Link {
    @SerializedName("url") var url: String? = null
    @SerializedName("clicktrackers") var clickTrackers: List<String>? = null
    @SerializedName("fallback") var fallbackURL: String? = null
}
