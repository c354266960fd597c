/*
 * A screen event payload: BasePayload's common fields plus name, an optional category and
 * properties, all stored as map entries at construction.
 */
package app.analytics

import java.util.Date

class ScreenPayload(
        messageId: String?, timestamp: Date?, context: Map<String?, Any?>?,
        integrations: Map<String?, Any?>?, userId: String?, anonymousId: String?,
        name: String?, category: String?, properties: Map<String?, Any?>?, localTime: Boolean
) : BasePayload(Type.screen, messageId, timestamp, context, integrations, userId, anonymousId, localTime) {
    /**
     * Holds only the screen-specific fields; build receives the common fields and adds the ones
     * set here.
     */
    class ScreenPayloadBuilder : Builder<ScreenPayload, ScreenPayloadBuilder>() {
        var name: String? = null
        var category: String? = null
        var properties: Map<String?, Any?>? = null
        override fun self(): ScreenPayloadBuilder {
            return this
        }

        override fun build(
                messageId: String?, timestamp: Date?, context: Map<String?, Any?>?,
                integrations: Map<String?, Any?>?, userId: String?, anonymousId: String?,
                localTime: Boolean
        ): ScreenPayload {
            return ScreenPayload(
                    messageId, timestamp, context, integrations, userId, anonymousId,
                    name, category, properties, localTime)
        }
    }

    override fun toString(): String {
        return "ScreenPayload{name = " + getString("name") + '}'
    }

    /**
     * Runs after BasePayload's constructor, so the map already holds the common fields; category
     * is left out when null, while name and properties are passed to put even when null.
     */
    init {
        put("name", name)
        if (category != null) {
            put("category", category)
        }
        put("properties", properties)
    }
}
