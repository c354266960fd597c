/*
 * Gson model of a native ad response; assets, link and event trackers stay null when absent.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class NativeAdResponse {
    @SerializedName("assets") var assets: Array<Asset.Response>? = null
    @SerializedName("link") var link: Link? = null
    @SerializedName("eventtrackers") var eventTracker: Array<EventTracker>? = null
}
