/*
 * A track payload is built in two steps: the base constructor writes the shared keys, then the
 * init block adds the event, the properties and, when present, the ad data. Its builder holds
 * those three extra fields and passes them, together with the shared ones, to the constructor.
 */
package app.analytics

import java.util.Date

class TrackPayload(
        messageId: String?, timestamp: Date?, context: Map<String?, Any?>?,
        integrations: Map<String?, Any?>?, userId: String?, anonymousId: String?,
        event: String?, adData: Map<String?, Any?>?, properties: Map<String?, Any?>?, localTime: Boolean
) : BasePayload(Type.track, messageId, timestamp, context, integrations, userId, anonymousId, localTime) {
    class TrackPayloadBuilder : Builder<TrackPayload, TrackPayloadBuilder>() {
        var event: String? = null
        var properties: Map<String?, Any?>? = null
        var adData: Map<String?, Any?>? = null
        override fun self(): TrackPayloadBuilder {
            return this
        }

        override fun build(
                messageId: String?, timestamp: Date?, context: Map<String?, Any?>?,
                integrations: Map<String?, Any?>?, userId: String?, anonymousId: String?,
                localTime: Boolean
        ): TrackPayload {
            // Combines the shared values passed in with this builder's own event, adData and
            // properties.
            return TrackPayload(
                    messageId, timestamp, context, integrations, userId, anonymousId,
                    event, adData, properties, localTime)
        }
    }

    /**
     * Shows only the event name, so logging a payload leaves out its properties and context.
     */
    override fun toString(): String {
        return "TrackPayload{" +
                "event = " + getString("event") +
                '}'
    }

    companion object {
        private const val EVENT = "event"
        private const val PROPERTIES = "properties"
        private const val ADDATA = "adData"
    }

    /**
     * Event and properties are stored even when null; adData is stored only when it is non-null.
     */
    init {
        put(EVENT, event)
        put(PROPERTIES, properties)
        if (adData != null) {
            put(ADDATA, adData)
        }
    }
}
