package io.vallavik.sdk.adnetwork.models.bid

enum class BidBatchType {
    BID_REQUEST, BID_RESPONSE, BID_WINNER, BID_ERROR;

    /**
     * The event name of a batch payload, e.g. "bid_winner".
     */
    fun eventName() = name.lowercase()
}
