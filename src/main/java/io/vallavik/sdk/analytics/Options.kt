package io.vallavik.sdk.analytics

import androidx.annotation.Keep

/**
 * Per-call options: context values merged over the global context, and integrations for the
 * payload.
 */
@Keep
class Options {
    private val context = LinkedHashMap<String, Any?>()
    private val integrations = LinkedHashMap<String, Any?>()

    fun context(): Map<String, Any?> = context

    fun integrations(): Map<String, Any?> = integrations
}
