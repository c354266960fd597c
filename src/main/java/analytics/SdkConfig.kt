/*
 * Holds the context, write key and environment, an optional container, and a capping manager
 * obtained from the context.
 */
package analytics

import android.content.Context
import io.vallavik.sdk.adnetwork.models.container.Container
import io.vallavik.sdk.internal.Configuration

class SdkConfig(val context: Context, val writeKey: String, val endpoint: Configuration.Environment) {

    var container: Container? = null

    val settingsStore: CappingManager = CappingManager.getInstance(context)

}
