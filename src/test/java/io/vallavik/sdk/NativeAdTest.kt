/*
 * Robolectric tests of native ads: each test starts the SDK against a local TestServer, makes the
 * bid route answer with markup from nativeMarkup, then loads the ad either into a
 * NativeAdTemplateView or into host views looked up through the ids map. The loaded and failed
 * fields take the listener's results, and loader clears them before each load so an await waits
 * for this load only. The template fills its views only after a delay, so those tests call
 * afterTheDelay before reading text. Tracker checks compare the query of the newest request to a
 * path with the id taken from the newest bid request body.
 */
package io.vallavik.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.NativeAd
import io.vallavik.sdk.adnetwork.ads.NativeAd.Companion.ID_CTA_DESCRIPTION
import io.vallavik.sdk.adnetwork.ads.NativeAd.Companion.ID_DESCRIPTION
import io.vallavik.sdk.adnetwork.ads.NativeAd.Companion.ID_IMAGE_ICON
import io.vallavik.sdk.adnetwork.ads.NativeAd.Companion.ID_TITLE
import io.vallavik.sdk.adnetwork.ads.NativeAdListener
import io.vallavik.sdk.adnetwork.ads.NativeAdLoader
import io.vallavik.sdk.adnetwork.ads.NativeAdTemplateView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The click tracker's query holds the REQUEST_ID macro; the tests expect it to come back as "r="
 * plus the bid request's id, as requestId builds it.
 */
private const val LINK = """{"url":"https://shop.example/item","clicktrackers":["$CORE/click?r={{REQUEST_ID}}"]}"""

/**
 * The link parameter lets a test swap in a changed link object. Of the two event trackers, only
 * the /render one carries the macro, and it is the one loaderBindsHostViewsAndTracksTheRender
 * checks.
 */
private fun nativeMarkup(link: String = LINK) = """{"link":$link,
 "assets":[{"id":3,"title":{"text":"Ad title"}},{"id":4,"data":{"value":"Ad text"}},{"id":5,"data":{"value":"Buy"}},{"id":1,"img":{"url":"$CORE/icon.png"}}],
 "eventtrackers":[{"event":2,"method":1,"url":"$CORE/viewable"},{"event":1,"method":1,"url":"$CORE/render?r={{REQUEST_ID}}"}]}"""

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ActivityInfoShadow::class])
class NativeAdTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    /**
     * Being lazy, the activity is built on first use inside a test, so after setUp has already
     * started the SDK.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Each asset constant gets a fresh view id; the same map names the host views and is passed to
     * loadAd so that assets can be matched to views.
     */
    private val ids = listOf(ID_TITLE, ID_DESCRIPTION, ID_CTA_DESCRIPTION, ID_IMAGE_ICON).associateWith { View.generateViewId() }
    private var loaded: NativeAd? = null
    private var failed: String? = null

    @Before
    fun setUp() {
        TestServer.resetSingletons()
        app.startSdk(server, "native-key")
    }

    @After
    fun tearDown() {
        Glide.tearDown()
        server.close()
    }

    /** Answers the bid request with the markup, or with no content for null. */
    private fun loader(adm: String?): NativeAdLoader {
        // Null markup gives an empty 204 answer, which noAdShowsTheErrorText expects to fail with
        // "No available ads"; any other markup is wrapped in a bid priced 1.0 and sent with 200.
        server.respond("/v1/bid", if (adm == null) "" else bidResponse(bid("native-bid", 1.0, adm)), if (adm == null) 204 else 200)
        loaded = null
        failed = null
        // Unit 3 is the native-ads inventory of the default container that startSdk serves.
        return NativeAdLoader.Builder(activity, 3).build().apply {
            listener = object : NativeAdListener {
                override fun onNativeAdLoaded(adUnitID: Int, nativeAd: NativeAd) { loaded = nativeAd }
                override fun onNativeAdFailedToLoad(adUnitID: Int, error: String) { failed = error }
            }
        }
    }

    private fun loadIntoTemplate(adm: String?): NativeAdTemplateView {
        val view = NativeAdTemplateView(activity)
        activity.setContentView(view)
        loader(adm).loadAd(AdRequest(), view)
        // The wait ends on either callback, so a failing load still returns the view.
        TestServer.await { loaded != null || failed != null }
        return view
    }

    private fun loadIntoHostViews(adm: String, callToActionPerformed: (Uri) -> Boolean) {
        activity.setContentView(LinearLayout(activity).apply {
            ids.forEach { (asset, viewId) ->
                val view = when (asset) { ID_IMAGE_ICON -> ImageView(activity); ID_CTA_DESCRIPTION -> Button(activity); else -> TextView(activity) }
                // The placeholder text lets a test tell bound views apart from untouched ones: an
                // empty text after loading means binding overwrote it.
                addView(view.apply { id = viewId; if (this is TextView) text = "placeholder" })
            }
        })
        loader(adm).loadAd(AdRequest(), activity, ids, callToActionPerformed)
        // Only success ends this wait, so a failing load here ends in the await timeout.
        TestServer.await { loaded != null }
    }

    private fun text(asset: Int) = activity.findViewById<TextView>(ids.getValue(asset)).text.toString()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Moves the main looper's clock ahead two seconds, which runs the tasks the template has
     * posted with a delay.
     */
    private fun afterTheDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Waits for the tracker request to the path and gives its query. */
    private fun tracked(path: String): String? {
        TestServer.await { server.requestsTo(path).isNotEmpty() }
        // The newest request is used, so after several clicks this gives the latest tracker's
        // query.
        return server.requestsTo(path).last().query
    }

    private fun requestId() = "r=" + JSONObject(server.requestsTo("/v1/bid").last().body).getString("id")

    /** A finger down and up on the child, dispatched from the view that holds it. */
    private fun tap(parent: ViewGroup, child: View) {
        // The drawing rect is in the child's own coordinates; converting it to the parent's puts
        // the events on the child's centre. Dispatching from the parent sends them through the
        // parent's touch handling, which performClick on the child would skip.
        val box = Rect().also { child.getDrawingRect(it) }
        parent.offsetDescendantRectToMyCoords(child, box)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, box.exactCenterX(), box.exactCenterY(), 0))
        }
        // Runs the work the touch events posted, such as the click handler.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loaderShowsTheAdInATemplateViewAfterTheDelay() {
        val view = loadIntoTemplate(nativeMarkup())
        // Before the delay, the template still shows empty text.
        assertEquals("", text(view, R.id.ant_title))
        afterTheDelay()
        assertEquals("Ad title", text(view, R.id.ant_title))
        assertEquals("Ad text", text(view, R.id.ant_description))
        assertEquals("Buy", text(view, R.id.ant_cta))
    }

    @Test
    fun loaderBindsHostViewsAndTracksTheRender() {
        loadIntoHostViews(nativeMarkup()) { true }
        assertEquals(listOf("Ad title", "Ad text", "Buy"), listOf(ID_TITLE, ID_DESCRIPTION, ID_CTA_DESCRIPTION).map(::text))
        assertEquals(requestId(), tracked("/render"))
    }

    @Test
    fun ctaClickTracksTheClickAndOpensTheLink() {
        loadIntoHostViews(nativeMarkup()) { true }
        activity.findViewById<Button>(ids.getValue(ID_CTA_DESCRIPTION)).performClick()
        assertEquals(requestId(), tracked("/click"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://shop.example/item", intent.dataString)
    }

    @Test
    fun missingAssetsLeaveViewsEmpty() {
        // A bare link with no assets and no event trackers.
        val bare = """{"link":$LINK}"""
        val view = loadIntoTemplate(bare)
        afterTheDelay()
        assertEquals(listOf("", "", ""), listOf(R.id.ant_title, R.id.ant_description, R.id.ant_cta).map { text(view, it) })
        assertEquals(View.GONE, view.findViewById<View>(R.id.ant_sponsor).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.ant_error).visibility)

        // The second load replaces the activity's content view with fresh host views.
        loadIntoHostViews(bare) { true }
        assertEquals(listOf("", "", ""), listOf(ID_TITLE, ID_DESCRIPTION, ID_CTA_DESCRIPTION).map(::text))
    }

    @Test
    fun invalidLinkFallsBackAndTheCallbackMayVetoOpeningIt() {
        var open = false
        val seen = mutableListOf<String>()
        // The link's url is made unusable and a fallback field is added in front of the click
        // trackers; the callback records each Uri it is given and returns open, which decides
        // whether the link is opened.
        loadIntoHostViews(nativeMarkup(LINK.replace("https://shop.example/item", "not a url")
            .replace("\"clicktrackers\"", "\"fallback\":\"https://shop.example/fallback\",\"clicktrackers\""))) { seen.add(it.toString()); open }
        val cta = activity.findViewById<Button>(ids.getValue(ID_CTA_DESCRIPTION))
        cta.performClick()
        // The click is still tracked when the callback refuses to open the link.
        assertEquals(requestId(), tracked("/click"))
        assertNull(shadowOf(activity).nextStartedActivity)
        open = true
        cta.performClick()
        assertEquals("https://shop.example/fallback", shadowOf(activity).nextStartedActivity.dataString)
        // Both calls got the fallback, so the callback is handed the fallback for each click.
        assertEquals(listOf("https://shop.example/fallback", "https://shop.example/fallback"), seen)
    }

    @Test
    fun tapOnTheTemplatesCtaOpensTheLinkUnlessTheListenerTakesIt() {
        val view = loadIntoTemplate(nativeMarkup())
        afterTheDelay()
        var taken = false
        // The listener's answer is read at each tap, so changing taken changes the outcome of the
        // next tap.
        view.setOnAdClickListener { _, _ -> taken }
        tap(view, view.findViewById(R.id.ant_cta))
        assertEquals(requestId(), tracked("/click"))
        assertEquals("https://shop.example/item", shadowOf(activity).nextStartedActivity.dataString)
        taken = true
        tap(view, view.findViewById(R.id.ant_cta))
        // The second tap is tracked too, even though the listener took it and no activity was
        // started.
        TestServer.await { server.requestsTo("/click").size == 2 }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun rebindWithoutALinkDropsTheEarlierClick() {
        val view = loadIntoTemplate(nativeMarkup())
        afterTheDelay()
        // Markup "{}" has no link; the test expects the container click to open nothing, so the
        // earlier ad's link must no longer be in use.
        loader("{}").loadAd(AdRequest(), view)
        TestServer.await { loaded != null }
        afterTheDelay()
        view.findViewById<View>(R.id.ant_layout_container).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun noAdShowsTheErrorText() {
        val view = loadIntoTemplate(null)
        assertEquals("Load Ad failed: No available ads", failed)
        afterTheDelay()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ant_error).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.ant_container).visibility)
    }

    @Test
    fun templateAttributeChoosesTheLayout() {
        // Builds a template view with or without the template attribute and reports whether it has
        // an icon view and a main image view.
        fun parts(template: String?) = NativeAdTemplateView(activity, template?.let {
            Robolectric.buildAttributeSet().addAttribute(R.attr.template, it).build()
        }).let { view -> listOf(R.id.ant_icon, R.id.ant_main_image).map { view.findViewById<View>(it) != null } }
        // With no attribute the layout matches "small": an icon and no main image.
        assertEquals(listOf(true, false), parts(null))
        assertEquals(listOf(true, false), parts("small"))
        assertEquals(listOf(true, true), parts("medium"))
        assertEquals(listOf(false, true), parts("article"))
    }
}
