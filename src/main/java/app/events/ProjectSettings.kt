package app.events

import io.vallavik.sdk.internal.ValueMap

/**
 * The project's settings (integrations, plan), built locally by AnalyticsClient.
 */
class ProjectSettings(map: MutableMap<String, Any?>) : ValueMap(map)
