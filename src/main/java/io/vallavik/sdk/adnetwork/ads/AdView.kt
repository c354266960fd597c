/*
 * Shows banner ads. loadAd asks AdClient for a bid, and the bid's adm field is handled in one of
 * two ways: a valid URL is fetched as a passback through BidCallback, and any other value is
 * rendered directly by attachView. attachView builds a new WebView for each ad. Link taps in that
 * WebView go to the AdListener, which decides whether an external ACTION_VIEW intent is launched.
 * adaptiveSize recalculates the ad size from the unit's inventory aspect ratio. Load success and
 * failure are reported to the listener by unit ID.
 */
package io.vallavik.sdk.adnetwork.ads

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import ad.webview.AdClient
import io.vallavik.sdk.Vallavik
import ad.network.Result2

/**
 * A view that displays banner ads.
 */
@Keep
class AdView : BaseAdView {
    /**
     * Each attachView call replaces this field, and the isInitialized check separates the first ad
     * from later ones.
     */
    private lateinit var webView: WebView
    /**
     * With no listener, taps open nothing, because both URL hooks still return true, and no load
     * result is reported.
     */
    var adListener: AdListener? = null

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(context: Context) : this(context, null)

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    internal fun attachView(adMarkup: String, requestId: String, price: Float) {
        var tempMarkup = adMarkup
        tempMarkup = tempMarkup.replace("{{REQUEST_ID}}", requestId)
        tempMarkup = tempMarkup.replace("{{AUCTION_PRICE}}", price.toString())
        val html = createHTML(tempMarkup)
        try {
            // A new ad replaces the web view of the one before.
            if (this::webView.isInitialized) {
                // The old WebView is detached and destroyed so that it does not keep running next
                // to the new one.
                removeView(webView)
                webView.destroy()
            }
            webView = WebView(context)
            webView.webViewClient = object : WebViewClient() {
                // This method always returns true, so the WebView never navigates by itself. A
                // tapped link is either opened externally or dropped, depending on the listener.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val listener = adListener
                    if (request != null && listener != null) {
                        if (listener.shouldOverrideOnAdClicked(this@AdView, request.url)) {
                            val myIntent = Intent(Intent.ACTION_VIEW, request.url)
                            myIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing component and selector leaves the intent to be resolved
                            // only by its action, category and data URI.
                            myIntent.component = null
                            myIntent.selector = null
                            context.startActivity(myIntent)
                        }
                    }

                    return true
                }

                // This is the string-URL hook used on older WebView versions. It follows the same
                // steps, using a URI parsed from the URL.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    val listener = adListener
                    if (listener != null) {
                        if (listener.shouldOverrideOnAdClicked(this@AdView, Uri.parse(url))) {
                            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            myIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                            myIntent.component = null
                            myIntent.selector = null
                            context.startActivity(myIntent)
                        }
                    }

                    return true
                }
            }
            with(webView.settings) {
                javaScriptEnabled = true
                // Lets ad media play without the user tapping first.
                mediaPlaybackRequiresUserGesture = false
            }
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            // Uses the view's pixel width and height as they are when the ad is attached.
            webView.layoutParams = ViewGroup.LayoutParams(width, height)
            // The markup is loaded as data with no base URL.
            webView.loadDataWithBaseURL(null, html, "text/html", null, null)
            addView(webView)
        } catch (e: Exception) {
            // If the exception has no message, the method returns without calling the listener.
            val message: String = e.message ?: return
            // Any message that mentions WebView is reported as "No WebView installed"; every other
            // message is reported as "Unknown Error".
            if (message.contains("MissingWebViewPackageException")
                || message.contains("No WebView installed")
                || message.contains("WebView")
            ) {
                adListener?.onAdFailedToLoad(unitId!!, "No WebView installed")
            } else {
                adListener?.onAdFailedToLoad(unitId!!, "Unknown Error")
            }
        }
    }

    /**
     * Wraps the fragment in a full HTML document, with viewport tags and a zero-margin body, so
     * the ad fills the view.
     */
    private fun createHTML(html: String): String {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/>" +
                "</head>" +
                "<meta name=\"viewport\" content=\"width=${width}, shrink-to-fit=YES\">" +
                "<body style=\"margin: 0; padding: 0; background-color: #E6E6FA\">" + html +
                "</body>" +
                "</html>"
    }

    @Keep
    override fun adaptiveSize(width: Int) {
        val vallavik = Vallavik.getInstance(context)

        vallavik.getAdNetworkInventories().find { it.id == unitId }?.let { inventory ->
            val responsive = inventory.metadata.responsive
            // Only an explicit false turns resizing off; a null responsive flag still counts as
            // responsive.
            if (responsive != null && responsive == false)
                return

            val denom = context.resources.displayMetrics.density
            val w = (width / denom).toInt()
            // Converting width to float keeps the ratio from being cut to zero by integer division
            // when height is smaller than width.
            val h = (w * (inventory.metadata.height / inventory.metadata.width.toFloat())).toInt()
            this@AdView.size = AdSize.forCustomBanner(width = w, height = h)
        }
    }

    @Keep
    override fun loadAd(adRequest: AdRequest) {
        val error: String
        if (unitId != null) {
            val client = AdClient.getInstance(context)

            client.requestBid(unitId!!, size, type, adRequest) { response ->
                when (response) {
                    is Result2.Success -> {
                        val bid = response.data
                        val url = bid.adm
                        // A valid URL is fetched as a passback. Otherwise adm holds the
                        // ad markup itself.
                        if (URLUtil.isValidUrl(url)) {
                            client.fetchPassBack(
                                url!!,
                                BidCallback(this@AdView, bid)
                            )
                        } else {
                            attachView(url!!, bid.bidRequestId!!, bid.price)

                            adListener?.onAdLoaded(unitId!!)
                            // Viewable tracking is sent once the ad is shown; BidCallback sends it
                            // for a passback.
                            bid.extension?.viewableTracker?.let { trackingUrl ->
                                client.trackAd(
                                    trackingUrl, bid.bidRequestId, AdTrackerType.VIEWABLE
                                )
                            }
                        }
                    }

                    is Result2.Failure -> {
                        // This local error hides the outer val of the same name.
                        val error = response.error

                        adListener?.onAdFailedToLoad(unitId!!, "Load Ad failed: ${error.message}")
                    }
                }
            }
        } else {
            // This branch runs only when unitId is null, so the listener always receives -1 as the
            // unit ID.
            error = "Load Ad failed: missing Ad unit ID or size"
            if (unitId != null) {
                adListener?.onAdFailedToLoad(unitId!!, error)
            } else {
                adListener?.onAdFailedToLoad(-1, error)
            }
        }
    }
}
