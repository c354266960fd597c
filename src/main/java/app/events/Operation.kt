package app.events

/**
 * Work that AnalyticsClient.performOperation runs on each registered integration.
 */
interface Operation {
    fun run(key: String, integration: VallavikDispatcher, settings: ProjectSettings)
}
