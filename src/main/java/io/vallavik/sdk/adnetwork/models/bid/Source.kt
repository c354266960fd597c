package io.vallavik.sdk.adnetwork.models.bid

/**
 * OpenRTB source object. It has no fields yet, so it is sent as {}.
 */
class Source
