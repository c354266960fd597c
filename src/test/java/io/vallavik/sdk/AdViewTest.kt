/*
 * Robolectric tests that drive AdView against a local TestServer and record each listener callback
 * as a string in results, so assertions can compare the order and text of loads and failures. Each
 * test resets the shared singletons first and closes the server afterwards. They cover filling
 * markup placeholders and firing the viewable tracker, fetching a passback page, the failure
 * messages, opening clicked links through an ACTION_VIEW intent, and adaptive sizing from the
 * inventory ratio.
 */
package io.vallavik.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.vallavik.sdk.adnetwork.ads.AdListener
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.AdView
import io.vallavik.sdk.adnetwork.ads.BaseAdView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<String>()
    /**
     * Returned by shouldOverrideOnAdClicked; a test turns it off to check that the click is then
     * taken without starting an activity.
     */
    private var openClicks = true
    private val listener = object : AdListener {
        override fun onAdLoaded(adUnitID: Int) { results.add("loaded $adUnitID") }
        override fun onAdFailedToLoad(adUnitID: Int, error: String) { results.add("$adUnitID $error") }
        override fun shouldOverrideOnAdClicked(view: BaseAdView, uri: Uri?) = openClicks
    }

    @Before
    fun setUp() = TestServer.resetSingletons()

    @After
    fun tearDown() = server.close()

    /**
     * Loads a banner into a fresh AdView and blocks until results is no longer empty, so a test
     * that loads more than once must take each result out before the next load.
     */
    private fun load(unitId: Int?): AdView {
        val adView = AdView(activity).apply { this.unitId = unitId; size = AdSize.BANNER; adListener = listener }
        adView.loadAd(AdRequest())
        TestServer.await { results.isNotEmpty() }
        return adView
    }

    /**
     * The HTML that the ad's WebView, the AdView's first child, was last given through
     * loadDataWithBaseURL.
     */
    private fun AdView.page() = shadowOf(getChildAt(0) as WebView).lastLoadDataWithBaseURL.data

    @Test
    fun htmlBidIsShownWithItsPlaceholdersFilled() {
        app.startSdk(server, "banner-key")
        // The {{REQUEST_ID}} and {{AUCTION_PRICE}} placeholders must become the bid request's id
        // and the winning price 2.0, both in the markup and in the viewable tracker's URL.
        server.respond("/v1/dsp1", bidResponse(bid("b", 2.0, "<p>{{REQUEST_ID}} {{AUCTION_PRICE}}</p>", "$CORE/view?r={{REQUEST_ID}}")))
        val adView = load(1)

        assertEquals(listOf("loaded 1"), results)
        val requestId = JSONObject(server.requestsTo("/v1/bid").single().body).getString("id")
        assertTrue(adView.page().contains("<p>$requestId 2.0</p>"))
        // The viewable tracker fires asynchronously, so the test waits for its request.
        TestServer.await { server.requestsTo("/view").isNotEmpty() }
        assertEquals("r=$requestId", server.requestsTo("/view").single().query)

        // Loading again replaces the web view.
        adView.loadAd(AdRequest())
        TestServer.await { results.size == 2 }
        assertEquals(1, adView.childCount)
    }

    @Test
    fun passbackPageIsFetchedAndShown() {
        app.startSdk(server, "banner-key")
        server.respond("/passback", "<p>passback</p>")
        // Unit 4's passback is a URL on the test server; the page must contain the body fetched
        // from it, not the URL.
        assertTrue(load(4).page().contains("<p>passback</p>"))
        assertEquals(listOf("loaded 4"), results)
    }

    @Test
    fun failuresReachTheListener() {
        // Without a unit id the failure is reported with -1 as the id, before any SDK is started.
        load(null)
        assertEquals("-1 Load Ad failed: missing Ad unit ID or size", results.removeAt(0))
        app.startSdk(server, "banner-key")
        // Unit 1, unlike unit 4, does not fall back to a passback, so having no bid ends in
        // failure.
        load(1)
        assertEquals("1 Load Ad failed: No available ads", results.removeAt(0))
        // A 500 from the passback page turns unit 4's fallback into a failure.
        server.respond("/passback", "down", 500)
        load(4)
        assertEquals("4 Load Ad failed: Couldn't load passBack", results.removeAt(0))
        // A bid whose passback fails is never shown, so it sends no viewable tracking.
        server.respond("/v1/bid", bidResponse(bid("b", 1.0, "$CORE/passback", "$CORE/view")))
        load(4)
        assertEquals("4 Load Ad failed: Couldn't load passBack", results.removeAt(0))
        assertTrue(server.requestsTo("/view").isEmpty())
    }

    @Test
    fun clickedLinksOpenOnlyWhenTheListenerAgrees() {
        app.startSdk(server, "banner-key")
        server.respond("/v1/bid", bidResponse(bid("b", 1.0, "<a href='https://example.org/'>ad</a>")))
        // The ad's WebView; its client decides what happens to link clicks.
        val webView = load(1).getChildAt(0) as WebView
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.org/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(webView).webViewClient
        // true means the WebView does not navigate itself; with the listener agreeing, the link
        // leaves as a browsable ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("https://example.org/", intent.dataString)

        openClicks = false
        // The click is still taken from the WebView, but no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun adaptiveSizeFollowsTheInventoryRatio() {
        app.startSdk(server, "banner-key")
        val density = app.resources.displayMetrics.density
        val adView = AdView(activity).apply { unitId = 1 }
        // The width is passed in pixels and the size comes back in dp: 640 dp wide gives 100 dp
        // high, a 6.4 to 1 ratio taken from unit 1's inventory.
        adView.adaptiveSize((640 * density).toInt())
        assertEquals(640 to 100, adView.size!!.width to adView.size!!.height)

        val fixed = AdView(activity).apply { unitId = 4 }
        // For unit 4, adaptiveSize sets nothing, so size stays null.
        fixed.adaptiveSize(640)
        assertNull(fixed.size)
    }
}
