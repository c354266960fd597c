/*
 * Declares integration factories, which flush and create a dispatcher for a client, and empty
 * per-type visit hooks that subclasses may override.
 */
package app.analytics

import analytics.AnalyticsClient
import app.events.VallavikDispatcher

/**
 * Visits types of Analytics [payloads][BasePayload].
 */
abstract class PayloadVisitor<T> {
    interface Integration {
        fun flush()
        fun create(client: AnalyticsClient): VallavikDispatcher
    }

    open fun visitIdentify(identify: IdentifyPayload) {}
    open fun visitTrack(track: TrackPayload) {}
    open fun visitScreen(screen: ScreenPayload) {}
}
