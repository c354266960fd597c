/*
 * Takes a built payload and runs it as one chained operation, carrying the client's destination
 * middleware, on every registered integration.
 */
package analytics

import app.analytics.BasePayload
import app.events.ChainedPayload
import app.events.Listener
import io.vallavik.sdk.Vallavik

class PayloadCallback(private val analytics: AnalyticsClient) : Listener.PayloadListener {

    override fun onPayload(payload: BasePayload) {
        Vallavik.verbose("Running payload $payload")
        analytics.performOperation(ChainedPayload(payload, analytics.destinationMiddleware))
    }

}
