/*
 * Robolectric tests of the ad network auction behind AdClient.requestBid, run against a TestServer
 * answering the core bid route /v1/bid, the platform route /v1/dsp1 and the collector /v1/b. bid
 * and bidResponse build the JSON bodies, requestBid blocks until the callback delivers a Result2,
 * and queuedEvents reads back the ad-network events waiting in the BatchDispatcher queue. The
 * tests cover picking the winner, failures before any bid is asked for, passback fallback, direct
 * deals, missing platforms or traits, video metadata, batching twenty events into one upload, and
 * tracker placeholders.
 */
package io.vallavik.sdk

import ad.network.Result2
import ad.webview.AdClient
import ad.webview.AdFormat
import analytics.BatchDispatcher
import analytics.CappingManager
import analytics.PackageUtils
import android.Manifest
import app.queue.PayloadQueue
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.AdTrackerType
import io.vallavik.sdk.adnetwork.models.bid.Bid
import io.vallavik.sdk.adnetwork.models.container.Capping
import io.vallavik.sdk.analytics.Traits
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.InputStream

/**
 * Builds one bid's JSON with impid "imp" and the tracker under ext.viewable_tracker; adm may be
 * markup or a URL, as the video and passback tests use.
 */
fun bid(id: String, price: Double, adm: String?, tracker: String? = null) =
    JSONObject(mapOf("id" to id, "impid" to "imp", "price" to price, "adm" to adm,
        "ext" to mapOf("viewable_tracker" to tracker))).toString()

/**
 * Wraps the bids into the single seatbid of a response with id "r".
 */
fun bidResponse(vararg bids: String) = """{"id":"r","seatbid":[{"bid":[${bids.joinToString(",")}]}]}"""

@RunWith(RobolectricTestRunner::class)
class BidTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()

    @Before
    fun setUp() = TestServer.resetSingletons()

    @After
    fun tearDown() = server.close()

    /**
     * Blocks on TestServer.await until the callback has run, then returns whatever AdClient
     * delivered, success or failure.
     */
    private fun requestBid(slot: Int, format: AdFormat = AdFormat.BANNER, size: AdSize? = null, request: AdRequest = AdRequest()): Result2<Bid> {
        var result: Result2<Bid>? = null
        AdClient.getInstance(app).requestBid(slot, size, format, request) { result = it }
        TestServer.await { result != null }
        return result!!
    }

    /**
     * Casts to Failure, so the test throws if the request succeeds.
     */
    private fun failure(slot: Int, format: AdFormat = AdFormat.BANNER) =
        (requestBid(slot, format) as Result2.Failure).error.message

    /**
     * The body of the latest request to path, as JSON.
     */
    private fun sent(path: String) = JSONObject(server.requestsTo(path).last().body)

    /** The ad-network events queued for the collector, in order. */
    private fun queuedEvents(): List<JSONObject> {
        val dispatcher = BatchDispatcher.getInstance(app)
        // Idles the dispatcher's looper first so events still being handed over reach the queue;
        // forEach then reads each stored element as len bytes of JSON.
        shadowOf(dispatcher.handler.looper).idle()
        val events = mutableListOf<JSONObject>()
        dispatcher.payloadQueue.forEach(object : PayloadQueue.PayloadQueueListener {
            override fun writeElement(inputStream: InputStream, len: Int) =
                events.add(JSONObject(String(inputStream.readNBytes(len))))
        })
        return events
    }

    @Test
    fun bannerAuctionPicksTheHighestBidAboveTheFloor() {
        app.startSdk(server, "bid-key")
        server.respond("/v1/bid", bidResponse(bid("core-bid", 1.0, "<b>core</b>")))
        server.respond("/v1/dsp1", bidResponse(bid("dsp-low", 0.2, "<b>low</b>"), bid("dsp-bid", 2.0, "<b>dsp</b>")))

        // The platform's 2.0 beats both its own 0.2 bid and the core bid of 1.0.
        val winner = (requestBid(1, size = AdSize.BANNER, request = AdRequest(mapOf("page" to "home"))) as Result2.Success).data
        assertEquals("dsp-bid", winner.id)
        val request = sent("/v1/bid")
        assertEquals(request.getString("id"), winner.bidRequestId)
        // The platform gets the very same request body as the core route.
        assertEquals(request.toString(), sent("/v1/dsp1").toString())
        val impression = request.getJSONArray("imp").getJSONObject(0)
        assertEquals(320, impression.getJSONObject("banner").getInt("w"))
        // The impression names the inventory id under ext.adnetwork, and the AdRequest's map lands
        // in the request's ext.
        assertEquals(1, impression.getJSONObject("ext").getJSONObject("adnetwork").getInt("inventory_id"))
        assertEquals("home", request.getJSONObject("ext").getString("page"))
        val traits = Vallavik.with(app).analyticsClient().analyticsContext["traits"] as Traits
        // user.id is the analytics anonymous id.
        assertEquals(traits.anonymousId(), request.getJSONObject("user").getString("id"))

        val events = queuedEvents()
        // One request and response pair per route, then one winner event: five events per auction.
        assertEquals(listOf("bid_request", "bid_response", "bid_request", "bid_response", "bid_winner"),
            events.map { it.getString("event") })
        val won = events.last().getJSONObject("adData")
        assertEquals("dsp1", won.getString("dsp_id"))
        // dsp1 is marked header bidding in the container, so the win is flagged as such;
        // container_id is the write key.
        assertTrue(won.getBoolean("is_header_bidding"))
        assertEquals("bid-key", won.getString("container_id"))
    }

    @Test
    fun requestsThatFailBeforeBidding() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // This first failure comes before startSdk, with no container loaded.
        assertEquals("Not found container", failure(1))
        app.startSdk(server, "bid-key")
        assertEquals("Couldn't find any inventory", failure(99))
        // Inventory 2, used for video below, refuses a banner request.
        assertEquals("Inventory not support this format: banner", failure(2))
        // A capping status of 1 makes unit 1 fail as blacklisted.
        CappingManager.getInstance(app).capping = Capping().apply { status = 1 }
        assertEquals("Client is in blacklist", failure(1))
        // None of these failures reached the bid route.
        assertTrue(server.requestsTo("/v1/bid").isEmpty())
    }

    @Test
    fun noUsableBidFallsBackToPassbackOrFails() {
        app.startSdk(server, "bid-key")
        // A 204 with no body from the core and a 500 from the platform leave no bid at all.
        server.respond("/v1/bid", "", 204)
        server.respond("/v1/dsp1", "down", 500)
        assertEquals("No available ads", failure(1))
        // A 0.1 bid falls under unit 1's floor, so it is dropped and bid_error is the last event
        // queued.
        server.respond("/v1/bid", bidResponse(bid("under-floor", 0.1, "<b/>")))
        assertEquals("No available ads", failure(1))
        assertEquals("bid_error", queuedEvents().last().getString("event"))

        // A bid without markup is unusable; unit 4 then falls back to its passback URL, returned
        // as adm with the same request id.
        server.respond("/v1/bid", bidResponse(bid("no-markup", 3.0, null)))
        val passback = (requestBid(4) as Result2.Success).data
        assertEquals("$CORE/passback", passback.adm)
        assertEquals(sent("/v1/bid").getString("id"), passback.bidRequestId)
    }

    @Test
    fun directDealAnswerAloneIsUsed() {
        // Turns dsp1 from header bidding into a direct deal: its answer wins at 1.0 even against
        // the core's 9.0.
        app.startSdk(server, "bid-key", CONTAINER.replace("\"header_bidding\":1", "\"deal_type\":1"))
        server.respond("/v1/bid", bidResponse(bid("core-bid", 9.0, "<b>core</b>")))
        server.respond("/v1/dsp1", bidResponse(bid("deal-bid", 1.0, "<b>deal</b>")))
        assertEquals("deal-bid", (requestBid(1) as Result2.Success).data.id)
        assertFalse(queuedEvents().last().getJSONObject("adData").getBoolean("is_header_bidding"))
        // With the deal platform failing there is no fallback to the core bid.
        server.respond("/v1/dsp1", "down", 500)
        assertEquals("No available ads", failure(1))
    }

    @Test
    fun unlistedPlatformOrMissingTraitsStillBid() {
        // With dsp1 renamed in the container, the core bid alone still wins.
        app.startSdk(server, "bid-key", CONTAINER.replace("\"id\":\"dsp1\",\"name\"", "\"id\":\"dsp9\",\"name\""))
        // Deleting the stored traits leaves no anonymous id, so user.id is left out of the
        // request.
        PackageUtils.preferences(app, "bid-key").edit().remove("traits-bid-key").commit()
        server.respond("/v1/bid", bidResponse(bid("core-bid", 1.0, "<b>core</b>")))
        assertEquals("core-bid", (requestBid(1) as Result2.Success).data.id)
        assertFalse(sent("/v1/bid").getJSONObject("user").has("id"))
    }

    @Test
    fun videoRequestTakesTheInventoryMetadata() {
        app.startSdk(server, "bid-key")
        server.respond("/v1/bid", bidResponse(bid("video-bid", 1.0, "$CORE/vast.xml")))
        requestBid(2, AdFormat.VIDEO)
        // The impression's video object takes its w and mimes from inventory 2's metadata.
        val video = sent("/v1/bid").getJSONArray("imp").getJSONObject(0).getJSONObject("video")
        assertEquals(480, video.getInt("w"))
        assertEquals("video/mp4", video.getJSONArray("mimes").getString(0))
    }

    @Test
    fun twentyEventsAreUploadedAsOneBatch() {
        app.startSdk(server, "bid-key")
        server.respond("/v1/b", "OK")
        server.respond("/v1/bid", bidResponse(bid("core-bid", 1.0, "<b>core</b>")))
        server.respond("/v1/dsp1", bidResponse(bid("dsp-bid", 2.0, "<b>dsp</b>")))
        // Each auction queues five events, so four auctions make twenty, which are sent as one
        // upload and leave the queue empty.
        repeat(4) { requestBid(1) }
        assertEquals(0, queuedEvents().size)

        val upload = server.requestsTo("/v1/b").single()
        assertEquals("bid-key@android", upload.headers.getFirst("Authorization"))
        // Ad network events are sent under the adNetwork key rather than batch, and carry no
        // userId.
        val events = JSONObject(upload.body).getJSONArray("adNetwork")
        assertEquals(20, events.length())
        assertFalse(events.getJSONObject(0).has("userId"))
    }

    @Test
    fun trackerGetsTheRequestId() {
        app.startSdk(server, "bid-key")
        // {{REQUEST_ID}} in the tracker URL is replaced by the given request id.
        AdClient.getInstance(app).trackAd("$CORE/track?r={{REQUEST_ID}}", "req-9", AdTrackerType.VIEWABLE)
        TestServer.await { server.requestsTo("/track").isNotEmpty() }
        assertEquals("r=req-9", server.requestsTo("/track").single().query)
    }
}
