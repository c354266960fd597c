package io.vallavik.sdk.adnetwork.models.bid

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * OpenRTB native event tracker: event 1 is an impression, method 1 an image pixel.
 */
@Keep
class EventTracker {
    @SerializedName("event") var eventType: Int = 0
    @SerializedName("method") var method: Int = 0
    @SerializedName("url") var url: String? = null
}
