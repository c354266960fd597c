/*
 * An OpenRTB impression with optional banner and video parts and an ext holding prebid and ad
 * network data.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class Impression(@SerializedName("id") val id: String) {
    @SerializedName("banner") var banner: Banner? = null
    @SerializedName("video") var video: Video? = null
    @SerializedName("ext") var extension: Extension? = null

    class Extension {
        @SerializedName("prebid") var preBid: PreBid? = null
        @SerializedName("adnetwork") var aiCactusAd: AiCactusAd? = null

        /**
         * Placement details under ext.adnetwork: position, inventory id and slots, each omitted
         * when null.
         */
        class AiCactusAd {
            @SerializedName("position") var position: Int? = null
            @SerializedName("inventory_id") var inventoryId: Int? = null
            @SerializedName("slots") var slots: List<String>? = null
        }
    }
}
