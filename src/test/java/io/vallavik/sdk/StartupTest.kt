/*
 * Tests SDK startup: through App Startup's provider with keys from manifest meta-data, and through
 * a direct call to setup. Each test first clears the singletons so that startup runs as it would
 * in a new process, and the server is stopped after each test. The checks cover the instance being
 * shared, the container being fetched and applied, analytics and batching being set up, bidding
 * with a separate ad-network key, and the errors raised when a key is missing or the container
 * fails.
 */
package io.vallavik.sdk

import analytics.BatchDispatcher
import analytics.CappingManager
import android.Manifest
import androidx.startup.AppInitializer
import io.vallavik.sdk.adnetwork.ads.AdListener
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.AdView
import io.vallavik.sdk.analytics.Traits
import io.vallavik.sdk.internal.Configuration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()

    @Before
    fun setUp() = TestServer.resetSingletons()

    @After
    fun tearDown() = server.close()

    @Test
    fun appStartupCreatesVallavikAndLoadsTheContainer() {
        // The trace answer is key=value lines; the test later waits until the analytics context's
        // ip equals the ip line's value.
        server.respond("/cdn-cgi/trace", "fl=12\nip=203.0.113.7\nts=1\n")
        app.startSdk(server, "startup-key")

        val appInitializer = AppInitializer.getInstance(app)
        assertTrue(appInitializer.isEagerlyInitialized(VallavikInitializer::class.java))
        // The component is already eagerly initialized, so initializeComponent is expected to give
        // back the same instance as Vallavik.with.
        val vallavik = appInitializer.initializeComponent(VallavikInitializer::class.java)
        assertSame(Vallavik.with(app), vallavik)
        // These are the four inventory ids of the default container, in order.
        assertEquals(listOf(1, 2, 3, 4), vallavik.getAdNetworkInventories().map { it.id })
        // Exactly one container request is expected, sent to the core host.
        assertEquals("adnetwork-core.vallavik.io", server.requestsTo("/v1/containers/startup-key").single().host)
        TestServer.await { vallavik.analyticsClient().analyticsContext["ip"] == "203.0.113.7" }
        assertEquals(0, CappingManager.getInstance(app).capping!!.status)
        val batchDispatcher = BatchDispatcher.getInstance(app)
        assertEquals("startup-key", batchDispatcher.writeKey)
        assertEquals("https://tags.vallavik.io/v1/b", batchDispatcher.endpoint)
        assertTrue(batchDispatcher.thread.isAlive)
    }

    @Test
    fun separateAdNetworkKeyBidsForTheAnalyticsUser() {
        // The container is served under the ad-network key, while analytics uses the tags key.
        app.startSdk(server, "tags-key", adNetworkKey = "ads-key")
        server.respond("/v1/bid", bidResponse(bid("b", 1.0, "<b>ad</b>")))
        var loaded: Int? = null
        AdView(app).apply {
            unitId = 1; size = AdSize.BANNER
            adListener = object : AdListener {
                override fun onAdLoaded(adUnitID: Int) { loaded = adUnitID }
                override fun onAdFailedToLoad(adUnitID: Int, error: String) {}
            }
        }.loadAd(AdRequest())
        TestServer.await { loaded == 1 }
        val traits = Vallavik.with(app).analyticsClient().analyticsContext["traits"] as Traits
        val request = JSONObject(server.requestsTo("/v1/bid").single().body)
        // The bid request's user id is expected to be the analytics anonymous id.
        assertEquals(traits.anonymousId(), request.getJSONObject("user").getString("id"))
    }

    @Test
    fun startChecks() {
        // Before any start, with throws. App Startup wraps an initializer's exception in a
        // RuntimeException, so without the key meta-data the provider's error carries the
        // IllegalArgumentException as its cause.
        assertThrows(IllegalArgumentException::class.java) { Vallavik.with(app) }
        val error = assertThrows(RuntimeException::class.java) { app.startAppStartup() }
        assertTrue(error.cause is IllegalArgumentException)
    }

    @Test
    fun setupFailures() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // A 500 from the container route is expected to end setup with an Error result, while with
        // still works and has no inventories.
        server.respond("/v1/containers/bad-key", "down", 500)
        val result = runBlocking { Vallavik.setup(app, Configuration.Builder().setWriteKey("bad-key").build()) }
        assertEquals("Couldn't init container. Error: Server Internal Error", (result as VallavikSetupResult.Error).error)
        assertTrue(Vallavik.with(app).getAdNetworkInventories().isEmpty())

        assertThrows(IllegalStateException::class.java) {
            // A configuration built without a write key is expected to throw
            // IllegalStateException.
            runBlocking { Vallavik.setup(app, Configuration.Builder().build()) }
        }
    }
}
