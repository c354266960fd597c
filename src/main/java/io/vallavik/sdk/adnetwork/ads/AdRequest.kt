package io.vallavik.sdk.adnetwork.ads

import androidx.annotation.Keep

/**
 * context is sent as the bid request's "ext" object.
 */
@Keep
class AdRequest @JvmOverloads constructor(val context: Map<String, Any>? = null)
