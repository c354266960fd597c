package io.vallavik.sdk

import ad.webview.VideoWebView
import android.app.Activity
import android.util.Base64
import android.webkit.JsResult
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.VideoAdListener
import io.vallavik.sdk.adnetwork.ads.VideoAdLoader
import io.vallavik.sdk.adnetwork.ads.VideoAdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoAdTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    /**
     * Built when the test instance is created, so before setUp starts the SDK.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<String>()
    private val listener = object : VideoAdListener {
        override fun onVideoAdLoaded(adUnitID: Int, adMarkup: String) { results.add("loaded $adUnitID $adMarkup") }
        override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) { results.add("$adUnitID $error") }
    }
    private val vast = "<VAST version=\"3.0\"><Ad><MediaFile>$CORE/ad.mp4</MediaFile></Ad></VAST>"

    @Before
    fun setUp() {
        TestServer.resetSingletons()
        app.startSdk(server, "video-key")
        server.respond("/vast.xml", vast)
    }

    @After
    fun tearDown() = server.close()

    private fun answer(adm: String?) {
        // The bid also carries a /view URL with the request-id macro; failuresReachTheListener
        // expects it never to be requested.
        server.respond("/v1/bid", bidResponse(bid("v", 1.0, adm, "$CORE/view?r={{REQUEST_ID}}")))
    }

    private fun load(unitId: Int? = 2): VideoAdView {
        // Unit 2 is the video inventory of the default container; a null unit is used to test the
        // missing-unit error.
        val view = VideoAdView(activity, null).apply { this.unitId = unitId; videoAdListener = listener }
        // The count is taken before loading, so the wait ends only on a result from this load.
        val answered = results.size
        view.loadAd(AdRequest())
        TestServer.await { results.size > answered }
        return view
    }

    /**
     * NO_WRAP keeps the encoding on one line, so it can be compared inside a javascript: URL.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun videoAdViewPlaysTheVastDocument() {
        answer("$CORE/vast.xml")
        val player = load().getChildAt(0) as VideoWebView

        assertEquals(listOf("loaded 2 $CORE/vast.xml"), results)
        val page = shadowOf(player)
        assertEquals("file:///android_asset/vallavik_vast_player.html", page.lastLoadedUrl)
        // Finishing the page by hand is expected to pass the fetched VAST document,
        // Base64-encoded, to createVastPlayer.
        page.webViewClient.onPageFinished(player, page.lastLoadedUrl)
        assertEquals("javascript:window.createVastPlayer('${base64(vast)}')", page.lastEvaluatedJavascript)
        TestServer.await { server.requestsTo("/view").isNotEmpty() }

        // The player page answers with video:// and the Base64 of its event; one without an event is dropped.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(player, "video://" + base64("""{"name":"AdLoaded"}""")))
        assertTrue(page.lastEvaluatedJavascript.startsWith("javascript:window.createVastPlayer"))
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(player, "video://" + base64("""{"event":"AdLoaded"}""")))
        assertEquals("javascript:window.playAd()", page.lastEvaluatedJavascript)
        // An alert of the player page is confirmed, so its script goes on.
        var confirmed = false
        page.webChromeClient.onJsAlert(player, null, "alert", JsResult { confirmed = it.result })
        assertTrue(confirmed)

        // Loading again replaces the player.
        val view = player.parent as VideoAdView
        // A second load on the same view is expected to leave exactly one child, so the old player
        // is replaced rather than joined by a new one.
        view.loadAd(AdRequest())
        TestServer.await { results.size == 2 }
        assertEquals(1, view.childCount)
    }

    @Test
    fun videoAdLoaderHandsBackTheMarkup() {
        answer("$CORE/vast.xml")
        // The loader hands back the markup itself, here the VAST URL, without adding a player.
        VideoAdLoader.Builder(app, 2, AdSize.VIDEO).build().apply { listener = this@VideoAdTest.listener }.loadAd(AdRequest())
        TestServer.await { results.isNotEmpty() }
        assertEquals(listOf("loaded 2 $CORE/vast.xml"), results)
    }

    @Test
    fun failuresReachTheListener() {
        load(null)
        answer("<VAST/>")
        load()
        answer("$CORE/missing.xml")
        server.respond("/missing.xml", "gone", 500)
        load()
        // The results arrive in load order: the missing unit reports -1 as its id, "<VAST/>" is
        // rejected as markup, and the 500 for the VAST URL fails the fetch.
        assertEquals(listOf("-1 Load Ad failed: missing Ad unit ID", "2 Load Ad failed: AdMarkup is invalid",
            "2 Load Ad failed: Couldn't load vastTagXML"), results)
        // No ad was shown, so no viewable tracking was sent.
        assertTrue(server.requestsTo("/view").isEmpty())
    }
}
