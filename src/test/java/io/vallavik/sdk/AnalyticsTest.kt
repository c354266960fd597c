/*
 * Robolectric tests of the analytics path from the public Vallavik calls, through the client and
 * its queued vallavik.io integration, to uploads at /v1/b on a TestServer. flush idles the
 * integration's handler looper so queued work runs, then forces a flush and parses the batch of
 * the newest upload. The tests check payload contents and shared ids, install and update events,
 * keeping payloads after a failed upload, middleware listeners, the anonymous id across restarts,
 * limited ad tracking, and argument checks.
 */
package io.vallavik.sdk

import android.app.Activity
import analytics.AnalyticsClient
import analytics.PackageUtils
import app.analytics.PayloadVisitor
import app.events.Listener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.vallavik.sdk.analytics.AnalyticsActivityLifeCycleCallbacks
import io.vallavik.sdk.analytics.Options
import io.vallavik.sdk.analytics.Traits
import io.vallavik.sdk.internal.Properties
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ActivityInfoShadow::class])
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()

    @Before
    fun setUp() {
        TestServer.resetSingletons()
        // Every test uploads successfully unless it overrides this route.
        server.respond("/v1/b", "OK")
    }

    @After
    fun tearDown() = server.close()

    private fun vallavik(): Vallavik {
        app.startSdk(server, "analytics-key")
        return Vallavik.with(app)
    }

    /** Waits until the dispatcher's thread has queued what was sent, then flushes. */
    private fun flush(vallavik: Vallavik): JSONArray? {
        val before = server.requestsTo("/v1/b").size
        shadowOf(vallavik.analyticsClient().integrationHandles.getValue("vallavik.io").handler.looper).idle()
        vallavik.performFlush()
        // Gives null when no new upload arrived; only uploads after the count taken at the start
        // are looked at.
        return server.requestsTo("/v1/b").drop(before).lastOrNull()?.let { JSONObject(it.body).getJSONArray("batch") }
    }

    /**
     * adTrackingEnabled appears in the device context only once the advertising id lookup is done,
     * so its presence is what the test waits for.
     */
    private fun awaitAdvertisingId(vallavik: Vallavik) = TestServer.await {
        (vallavik.analyticsClient().analyticsContext["device"] as Map<*, *>).containsKey("adTrackingEnabled")
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun trackIdentifyAndScreenReachTheCollector() {
        val vallavik = vallavik()
        awaitAdvertisingId(vallavik)
        // putValue returns ValueMap, hence the casts back.
        vallavik.track("Purchase", Properties().putValue("price", 9.5) as Properties)
        Vallavik.identify(app, "user-1", Traits().putValue("plan", "pro") as Traits)
        Vallavik.screen(app, "Checkout")
        val batch = flush(vallavik)!!.objects()

        val upload = server.requestsTo("/v1/b").single()
        // The upload goes to the tags host with the write key plus "@android" as Authorization.
        assertEquals("tags.vallavik.io", upload.host)
        assertEquals("analytics-key@android", upload.headers.getFirst("Authorization"))
        assertEquals(listOf("track", "identify", "screen"), batch.map { it.getString("type") })
        val (track, identify, screen) = batch
        assertEquals(9.5, track.getJSONObject("properties").getDouble("price"), 0.0)
        assertEquals("pro", identify.getJSONObject("traits").getString("plan"))
        assertEquals("Checkout", screen.getString("name"))
        // Payloads after identify carry the user id; all carry the same anonymous id and the context.
        assertEquals("user-1", screen.getString("userId"))
        assertEquals(setOf(track.getString("anonymousId")), batch.map { it.getString("anonymousId") }.toSet())
        val device = track.getJSONObject("context").getJSONObject("device")
        assertEquals("android", device.getString("type"))
        assertTrue(device.getBoolean("adTrackingEnabled"))
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, device.getString("advertisingId").length)
        assertTrue(track.getString("timestamp").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        // A successful upload empties the integration's payload queue.
        assertEquals(0, vallavik.analyticsClient().integrationHandles.getValue("vallavik.io").payloadQueue.size())
    }

    @Test
    fun lifecycleTracksInstallUpdateAndScreenViews() {
        val vallavik = vallavik()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Building the activity runs onActivityCreated and then onActivityStarted, so the first
        // batch holds Application Installed and then a screen event.
        val installed = flush(vallavik)!!.objects()
        assertEquals("Application Installed", installed[0].getString("event"))
        assertEquals("screen", installed[1].getString("type"))

        // The callbacks of later processes: the same build tracks nothing, a new build an update.
        fun laterProcess() = AnalyticsActivityLifeCycleCallbacks
            .create(vallavik.analyticsClient(), PackageUtils.getPackageInfo(app)).onActivityCreated(activity, null)
        // Same build as the one stored by the first activity, so nothing is tracked.
        laterProcess()
        // Raising the build to 7 makes the next check see a change.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 7
        laterProcess()
        // single() shows that the unchanged run added nothing and the update is one event.
        val updated = flush(vallavik)!!.objects().single()
        assertEquals("Application Updated", updated.getString("event"))
        assertEquals("7", updated.getJSONObject("properties").getString("build"))
    }

    @Test
    fun failedUploadKeepsThePayloads() {
        val vallavik = vallavik()
        val queue = vallavik.analyticsClient().integrationHandles.getValue("vallavik.io").payloadQueue
        // With the collector failing, the payload stays queued for the next flush.
        server.respond("/v1/b", "down", 500)
        vallavik.track("Kept")
        flush(vallavik)
        assertEquals(1, queue.size())

        server.respond("/v1/b", "OK")
        // The same payload goes out once the collector answers OK, and then the queue is empty.
        assertEquals("Kept", flush(vallavik)!!.objects().single().getString("event"))
        assertEquals(0, queue.size())
    }

    @Test
    fun middlewareIsToldAndThePayloadStillSent() {
        val vallavik = vallavik()
        val c = vallavik.analyticsClient()
        // Hands the new client the existing vallavik.io integration, so its payloads join the
        // queue that flush uploads.
        val dispatcher = object : PayloadVisitor.Integration {
            override fun flush() {}
            override fun create(client: AnalyticsClient) = c.integrationHandles.getValue("vallavik.io")
        }
        var told = 0
        // Two global listeners and one for vallavik.io: all three run for one track call, and the
        // payload is still sent.
        AnalyticsClient(c.context, c.writeKey, c.endpoint, c.tag, listOf(dispatcher), c.analyticsContext, false,
            Options(), listOf(Listener { told++ }, Listener { told++ }), mapOf("vallavik.io" to listOf(Listener { told++ })),
            c.traitsCache).track("Told", null, null)
        assertEquals(3, told)
        assertEquals("Told", flush(vallavik)!!.objects().single().getString("event"))
    }

    @Test
    fun anonymousIdSurvivesRestart() {
        fun anonymousId() = (Vallavik.with(app).analyticsClient().analyticsContext["traits"] as Traits).anonymousId()
        vallavik()
        val first = anonymousId()
        // Dropping the singletons and starting again acts as a restart; the id must come back from
        // the stored traits rather than be made anew.
        TestServer.resetSingletons()
        vallavik()
        assertEquals(first, anonymousId())
        // Rules out both ids being null, which would also make them equal.
        assertNotEquals(null, first)
    }

    @Test
    fun limitedAdTrackingKeepsTheIdOut() {
        // A global switch, reset in finally so it cannot leak into other tests.
        AdvertisingIdClient.setLimitAdTrackingEnabled(true)
        try {
            val vallavik = vallavik()
            awaitAdvertisingId(vallavik)
            val device = vallavik.analyticsClient().analyticsContext["device"] as Map<*, *>
            assertEquals(false, device["adTrackingEnabled"])
            assertFalse(device.containsKey("advertisingId"))
        } finally {
            AdvertisingIdClient.setLimitAdTrackingEnabled(false)
        }
    }

    @Test
    fun callsAreChecked() {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        // INTERNET is granted first, so this exception comes from the SDK not having started.
        assertThrows(IllegalStateException::class.java) { Vallavik.track(app, "Too early") }
        val vallavik = vallavik()
        // Empty event or screen names are rejected, and an empty user id ends in
        // NullPointerException.
        assertThrows(IllegalArgumentException::class.java) { vallavik.track("") }
        assertThrows(IllegalArgumentException::class.java) { vallavik.screen("", null) }
        assertThrows(NullPointerException::class.java) { vallavik.identify("") }
    }
}
