/*
 * Analytics payloads are value maps; the full constructor writes the shared keys and each subclass
 * adds its own. A generic builder collects the shared fields and passes them to the subclass's
 * build, which calls that constructor, so a payload is filled in when it is created.
 */
package app.analytics

import app.serial.TimeUtils
import io.vallavik.sdk.internal.ValueMap
import java.util.Date

abstract class BasePayload : ValueMap {
    abstract class Builder<P : BasePayload, B : Builder<P, B>> {
        internal var messageId: String? = null
        var timestamp: Date? = null
        var context: Map<String?, Any?>? = null
        var integrations: MutableMap<String?, Any?>? = null
        var userId: String? = null
        var anonymousId: String? = null
        var localTime = false
        fun hasUserId(): Boolean {
            return !userId.isNullOrEmpty()
        }

        /**
         * self-type "trick" (not a trick more of a hack) to get subclasses to be able to chain.
         */
        abstract fun self(): B
        /**
         * Subclasses return their own payload type by passing these values to their constructor;
         * the no-argument build below forwards the builder's own fields.
         */
        abstract fun build(
                messageId: String?, timestamp: Date?, context: Map<String?, Any?>?,
                integrations: Map<String?, Any?>?, userId: String?, anonymousId: String?,
                localTime: Boolean
        ): P

        /** Builds the payload from this builder's own fields. */
        fun build(): P = build(messageId, timestamp, context, integrations, userId, anonymousId, localTime)
    }

    enum class Type {
        identify, screen, track
    }

    constructor()

    constructor(
            type: Type, messageId: String?, date: Date?,
            context: Map<String?, Any?>?,
            integrations: Map<String?, Any?>?, userId: String?, anonymousId: String?,
            localTime: Boolean
    ) : this() {
        put("type", type.name)
        put("messageId", messageId)
        if (date != null) {
            // With localTime set the date goes through formatNanos, otherwise through format; a
            // null date leaves the timestamp key out entirely.
            if (localTime) {
                put("timestamp", TimeUtils.formatNanos(date))
            } else {
                put("timestamp", TimeUtils.format(date))
            }
        }
        // Context is written even when null, while integrations, userId and anonymousId are
        // skipped when null.
        put("context", context)
        if (integrations != null) {
            put("integrations", integrations)
        }
        if (userId != null) {
            put("userId", userId)
        }
        if (anonymousId != null) {
            put("anonymousId", anonymousId)
        }
    }

    final override fun putValue(key: String, value: Any?): ValueMap {
        super.putValue(key, value)
        return this
    }
}
