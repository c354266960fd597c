package io.vallavik.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

/**
 * The ad network container, as the init container call returns it.
 */
class Container {
    @SerializedName("core") var core: Core = Core()
    @SerializedName("inventories") var inventories: List<Inventory> = emptyList()
    @SerializedName("platforms") var platforms: List<PlatformConfig>? = null
    @SerializedName("position") var position: Int? = null
    @SerializedName("capping") var capping: Capping? = null

    /**
     * The container id, which is the write key it was loaded with.
     */
    var tag: String? = null

    fun assignContainerId(id: String) {
        tag = id
    }

    class Core {
        @SerializedName("url") var url: String = ""
    }
}

/**
 * A demand platform. In an inventory's list only id and the deal fields are needed: BidManager
 * copies url from the container's platform with the same id.
 */
class PlatformConfig {
    @SerializedName("id") var id: String = ""
    @SerializedName("url") var url: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("deal_type") var dealType: Int = 0
    @SerializedName("header_bidding") var headerBidding: Int = 0
}

class Capping {
    @SerializedName("status") var status: Int = 0
}
