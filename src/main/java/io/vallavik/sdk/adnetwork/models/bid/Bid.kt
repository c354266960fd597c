package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * An OpenRTB bid. bidRequestId is not part of the response: BidManager sets it on the winning bid.
 */
class Bid(
    @SerializedName("id") var id: String = "",
    @SerializedName("impid") var impId: String = "",
) {
    @SerializedName("price") var price: Float = 0f
    @SerializedName("adm") var adm: String? = null
    @SerializedName("ext") var extension: Extension? = null
    var bidRequestId: String? = null

    class Extension {
        @SerializedName("viewable_tracker") var viewableTracker: String? = null
    }
}
