package io.vallavik.sdk.adnetwork.models.bid

/**
 * OpenRTB regs object. It has no fields yet.
 */
class Regs
