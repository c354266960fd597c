package app.config

import android.content.Context
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.VallavikSetupResult
import io.vallavik.sdk.internal.Configuration

/**
 * Finishes the SDK's setup with the configuration App Startup built: loads the ad-network
 * container. VallavikInitializer runs it in the background.
 */
suspend fun ConfigLoader(context: Context, configuration: Configuration) {
    when (val result = Vallavik.setup(context, configuration)) {
        is VallavikSetupResult.Success -> Vallavik.info("Vallavik is ready with ${result.data.size} inventories")
        is VallavikSetupResult.Error -> Vallavik.info("Vallavik setup failed: ${result.error}")
    }
}
