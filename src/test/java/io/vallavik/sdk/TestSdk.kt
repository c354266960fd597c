package io.vallavik.sdk

import analytics.AnalyticsClient
import analytics.BatchDispatcher
import android.Manifest
import android.app.Application
import android.os.Bundle
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val CORE = "https://adnetwork-core.vallavik.io"

/** A container: a core and a platform endpoint, a banner, a video, a native and a passback inventory. */
val CONTAINER = """{"core":{"url":"$CORE/v1/bid"},"position":1,"capping":{"status":0},
 "platforms":[{"id":"dsp1","url":"$CORE/v1/dsp1"}],
 "inventories":[
  {"id":1,"format":"banner","floor_price":0.5,"metadata":{"width":320,"height":50},"platforms":[{"id":"dsp1","name":"DSP One","header_bidding":1}]},
  {"id":2,"format":"video","metadata":{"width":480,"height":360}},
  {"id":3,"format":"native-ads","metadata":{"width":300,"height":250}},
  {"id":4,"format":"banner","metadata":{"width":320,"height":50,"pass_back":"$CORE/passback","responsive":false}}]}"""

/** Gives application meta-data as an app's manifest does. */
fun Application.metaData(vararg values: Pair<String, String?>) {
    shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo.metaData =
        Bundle().apply { values.forEach { putString(it.first, it.second) } }
}

/** Starts the SDK as Android does, through App Startup's provider. */
fun Application.startAppStartup() {
    shadowOf(this).grantPermissions(Manifest.permission.INTERNET)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "io.vallavik.sdk.androidx-startup")
}

/** Starts the SDK with a write key (and an ad-network key, if given) and waits until setup has loaded the container and started the batch handler. */
fun Application.startSdk(server: TestServer, writeKey: String, container: String = CONTAINER, adNetworkKey: String? = null) {
    server.respond("/v1/containers/${adNetworkKey ?: writeKey}", container)
    metaData("io.vallavik.sdk.WRITE_KEY" to writeKey, "io.vallavik.sdk.WRITE_KEY_ADNETWORK" to adNetworkKey)
    startAppStartup()
    val handler = BatchDispatcher::class.java.getDeclaredField("handler").apply { isAccessible = true }
    TestServer.await {
        Vallavik.with(this).getAdNetworkInventories().isNotEmpty() && handler.get(BatchDispatcher.getInstance(this)) != null
    }
}

fun Vallavik.analyticsClient() =
    Vallavik::class.java.getDeclaredField("analytics").apply { isAccessible = true }.get(this) as AnalyticsClient
