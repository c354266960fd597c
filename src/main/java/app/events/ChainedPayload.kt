package app.events

import app.analytics.BasePayload
import app.analytics.IdentifyPayload
import app.analytics.ScreenPayload
import app.analytics.TrackPayload

/**
 * Hands a payload to an integration by its type. As with source middleware, an integration with
 * destination middleware gets only its first listener's onReady.
 */
class ChainedPayload(
    private val payload: BasePayload,
    private val destinationMiddleware: Map<String, List<Listener>>,
) : Operation {

    override fun run(key: String, integration: VallavikDispatcher, settings: ProjectSettings) {
        val middleware = destinationMiddleware[key]
        if (!middleware.isNullOrEmpty()) {
            middleware[0].onReady()
            return
        }
        when (payload) {
            is TrackPayload -> integration.visitTrack(payload)
            is IdentifyPayload -> integration.visitIdentify(payload)
            is ScreenPayload -> integration.visitScreen(payload)
        }
    }
}
