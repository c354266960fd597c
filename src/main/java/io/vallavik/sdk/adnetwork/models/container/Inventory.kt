package io.vallavik.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

/**
 * A placement; id is the ad unit id. A null format accepts every ad format.
 */
class Inventory {
    @SerializedName("id") var id: Int = 0
    @SerializedName("format") var format: String? = null
    @SerializedName("metadata") var metadata: InventoryMetadata = InventoryMetadata()
    @SerializedName("platforms") var platforms: List<PlatformConfig>? = null
    @SerializedName("floor_price") var floorPrice: Float = 0f
}

/**
 * Size in dp and video settings of an inventory. passBack is markup served when no bid is usable.
 */
class InventoryMetadata {
    @SerializedName("width") var width: Int = 0
    @SerializedName("height") var height: Int = 0
    @SerializedName("mimes") var mimes: List<String>? = null
    @SerializedName("linearity") var linearity: Int? = null
    @SerializedName("skip") var skip: Int? = null
    @SerializedName("skip_min") var skipMin: Int? = null
    @SerializedName("skip_after") var skipAfter: Int? = null
    @SerializedName("start_delay") var startDelay: Int? = null
    @SerializedName("min_bitrate") var minBitrate: Int? = null
    @SerializedName("max_bitrate") var maxBitrate: Int? = null
    @SerializedName("min_duration") var minDuration: Int? = null
    @SerializedName("max_duration") var maxDuration: Int? = null
    @SerializedName("protocols") var protocols: List<Int>? = null
    @SerializedName("loop") var loop: Int? = null
    @SerializedName("pass_back") var passBack: String? = null
    @SerializedName("responsive") var responsive: Boolean? = null
}
