/*
 * Reads the SDK write keys from the app manifest's meta-data when androidx.startup runs this
 * initializer, and stops startup if the main key is missing. It then builds a Configuration from
 * both keys and sets up analytics on the shared Vallavik instance. The remaining configuration
 * work is started on a background coroutine before the instance is returned. Because of this
 * order, analytics is ready once create returns, but ConfigLoader may still be running.
 */
package io.vallavik.sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.startup.Initializer
import app.config.ConfigBuilderLambda
import app.config.ConfigLoader
import io.vallavik.sdk.internal.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Vallavik initializer class.
 * It is responsible for initializing core components and configuration for Vallavik SDK
 */
class VallavikInitializer : Initializer<Vallavik> {

    /**
     * An empty list means no other initializer has to run first, so startup may call create at any
     * point in its ordering.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return ArrayList()
    }

    override fun create(context: Context): Vallavik {
        // Read meta data from AndroidManifest.xml.
        val pm = context.packageManager
        val packageName = context.packageName
        var applicationInfo: ApplicationInfo
        // The ApplicationInfoFlags overload exists only from API 33 (TIRAMISU); older releases
        // only offer the deprecated int-flag form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationInfo = pm.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        }
        // metaData is null when the manifest declares no meta-data, which is why the key lookup
        // uses a safe call.
        val bundle = applicationInfo.metaData
        val writeKey = bundle?.getString("io.vallavik.sdk.WRITE_KEY")

        // A null bundle, an absent key or an empty string all end startup here with an exception.
        if (writeKey.isNullOrEmpty())
            throw IllegalArgumentException(
                "\n" +
                        "    ******************************************************************************\n" +
                        "    * The Vallavik SDK was initialized incorrectly. Clients should follow the     *\n" +
                        "    * instructions here:                                                         *\n" +
                        "    * to add a valid Write Key inside the AndroidManifest.                       *\n" +
                        "    ******************************************************************************"
            )

        // Once the check above passes, bundle cannot be null, so a plain call works here; the
        // ad-network key is optional and may be null.
        val writeKeyAdNetwork = bundle.getString("io.vallavik.sdk.WRITE_KEY_ADNETWORK")

        val configuration = Configuration.configure(ConfigBuilderLambda(writeKey, writeKeyAdNetwork))

        // 1. Initialize analytics
        val vallavik = Vallavik.getInstance(context)
        // Analytics is set up on the calling thread before the background work starts, so the
        // returned instance already has its write key.
        vallavik.initAnalytics(writeKey, configuration.environment)

        // 2. finish setup with the configuration in background
        CoroutineScope(Dispatchers.IO).launch {
            // The coroutine is not awaited and its scope is not kept, so create returns while
            // ConfigLoader may still be working on the IO dispatcher.
            ConfigLoader(context, configuration)
        }

        // 3. return Vallavik instance
        return vallavik
    }
}
