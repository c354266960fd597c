package io.vallavik.sdk.internal

import androidx.annotation.Keep

/**
 * Properties of a tracked event or screen, e.g. Properties().putValue("price", 9.99).
 */
@Keep
class Properties : ValueMap()
