/*
 * OpenRTB bid response read by Gson; bids are grouped per seat, and seatbid may be absent.
 */
package io.vallavik.sdk.adnetwork.api

import com.google.gson.annotations.SerializedName
import io.vallavik.sdk.adnetwork.models.bid.Bid

class BidResponse {
    @SerializedName("id") var id: String? = null
    @SerializedName("seatbid") var seatBids: List<SeatBid>? = null

    class SeatBid {
        @SerializedName("bid") var bids: List<Bid> = emptyList()
    }
}
