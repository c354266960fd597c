package io.vallavik.sdk.analytics

import android.content.Context
import analytics.Cartographer
import analytics.PackageUtils
import androidx.annotation.Keep
import io.vallavik.sdk.internal.ValueMap
import java.io.StringWriter

/**
 * What is known of the user: the anonymous id, the user id once identified, and any traits the
 * app gives to identify.
 */
@Keep
class Traits(delegate: MutableMap<String, Any?>) : ValueMap(delegate) {

    constructor() : this(LinkedHashMap())

    fun anonymousId(): String? = getString("anonymousId")

    fun userId(): String? = getString("userId")

    /**
     * Keeps the traits in the tag's preferences under "traits-<tag>", so they outlive the process.
     */
    class Cache(context: Context, tag: String) {
        private val preferences = PackageUtils.preferences(context, tag)
        private val key = "traits-$tag"

        fun get(): Traits? = preferences.getString(key, null)?.let { Traits(Cartographer.DEFAULT.parse(it)) }

        fun set(traits: Traits) {
            val writer = StringWriter()
            Cartographer.DEFAULT.toJson(traits, writer)
            preferences.edit().putString(key, writer.toString()).apply()
        }
    }
}
