package app.events

import app.analytics.BasePayload
import app.analytics.IdentifyPayload
import app.analytics.ScreenPayload
import app.analytics.TrackPayload

/**
 * Hands a payload to an integration by its type. As with source middleware, every destination
 * middleware listener of the integration is told first.
 */
class ChainedPayload(
    private val payload: BasePayload,
    private val destinationMiddleware: Map<String, List<Listener>>,
) : Operation {

    override fun run(key: String, integration: VallavikDispatcher, settings: ProjectSettings) {
        val middleware = destinationMiddleware[key]
        if (!middleware.isNullOrEmpty()) {
            middleware.forEach { it.onReady() }
        }
        when (payload) {
            is TrackPayload -> integration.visitTrack(payload)
            is IdentifyPayload -> integration.visitIdentify(payload)
            is ScreenPayload -> integration.visitScreen(payload)
        }
    }
}
