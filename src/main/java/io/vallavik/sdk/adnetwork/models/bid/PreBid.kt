package io.vallavik.sdk.adnetwork.models.bid

/**
 * The impression's "prebid" extension. It has no fields yet, so it is sent as {}.
 */
class PreBid
