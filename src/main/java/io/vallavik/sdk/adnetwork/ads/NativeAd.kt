/*
 * Turns the native assets of a bid response into a NativeAd, can fill an activity's views with
 * them, and reports render and click events. The companion's create stores the request id, copies
 * each recognised asset into a nullable field through bindingAssets, and keeps the response's link
 * and event trackers. makeAutoBinding then puts those fields into views chosen by a map of asset
 * ID to view ID, wires the call-to-action button to the click path, and fires the rendered
 * tracker. Clicks, from that button or from performAdClicked, fire the first click tracker and
 * pass the landing URI to a host callback.
 */
package io.vallavik.sdk.adnetwork.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.Keep

import com.bumptech.glide.Glide

import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.models.bid.Asset
import io.vallavik.sdk.adnetwork.models.bid.EventTracker
import io.vallavik.sdk.adnetwork.models.bid.Link
import io.vallavik.sdk.adnetwork.models.bid.NativeAdResponse

import ad.webview.AdClient

@Keep
class NativeAd {

    /**
     * Image URL and size as floats. When the response gives no size, bindingAssets uses 40x40 for
     * the icon and 160x90 for the main image.
     */
    @Keep
    data class ImageMetadata(
        val url: String,
        val width: Float,
        val height: Float
    )

    /**
     * Sent with every trackAd call, for both click and render events.
     */
    private var requestId: String? = null
    /**
     * Holds the landing URL, the fallback URL and the click trackers. When it is null, clicks do
     * nothing.
     */
    private var link: Link? = null
    /**
     * Read by performTrackers, which uses only the first entry with eventType 1 and method 1.
     */
    private var eventTracker: Array<EventTracker>? = null

    public fun getRequestId() = requestId
    public fun getLink() = link
    public fun getEventTracker() = eventTracker

    /**
     * Every asset field stays null until create fills it, and stays null if the response omits
     * that asset. A view bound from such a field gets null text or a null Glide load.
     */
    private var mainImageUrl: String? = null
    private var mainImageMetadata: ImageMetadata? = null
    private var iconUrl: String? = null
    private var iconImageMetadata: ImageMetadata? = null
    private var title: String? = null
    private var description: String? = null
    private var ctaDescription: String? = null
    private var sponsored: String? = null
    private var vastTag: String? = null
    private var rating: String? = null
    private var socialLikes: String? = null
    private var downloads: String? = null
    private var price: String? = null
    private var salePrice: String? = null
    private var address: String? = null
    private var phone: String? = null
    private var displayUrl: String? = null
    private var additionalDesc: String? = null

    public fun getMainImageUrl() = mainImageUrl
    public fun getMainImageMetadata() = mainImageMetadata
    public fun getIconUrl() = iconUrl
    public fun getIconImageMetadata() = iconImageMetadata
    public fun getTitle() = title
    public fun getDescription() = description
    public fun getCtaDescription() = ctaDescription
    public fun getSponsored() = sponsored
    public fun getVastTag() = vastTag
    public fun getRating() = rating
    public fun getSocialLikes() = socialLikes
    public fun getDownloads() = downloads
    public fun getPrice() = price
    public fun getSalePrice() = salePrice
    public fun getAddress() = address
    public fun getPhone() = phone
    public fun getDisplayUrl() = displayUrl
    public fun getAdditionalDesc() = additionalDesc

    /**
     * Handles each asset by its id and ignores ids not defined in the companion. When two assets
     * share an id, the later one wins: for title and data assets even a null value overwrites the
     * earlier one, while an image asset with no image leaves the earlier one in place.
     */
    private fun bindingAssets(assets: Array<Asset.Response>) {
        assets.forEach { asset ->

            when (asset.id) {

                // For example, an icon with width 64 and no height gives metadata of 64f x 40f.
                ID_IMAGE_ICON -> {
                    asset.image?.let {
                        iconUrl = it.url
                        iconImageMetadata = ImageMetadata(
                            it.url,
                            it.width?.toFloat() ?: 40f,
                            it.height?.toFloat() ?: 40f)
                    }
                }

                ID_IMAGE_MAIN -> {
                    asset.image?.let{
                        mainImageUrl = it.url
                        mainImageMetadata = ImageMetadata(
                            it.url,
                            it.width?.toFloat() ?: 160f,
                            it.height?.toFloat() ?: 90f)
                    }
                }

                ID_TITLE -> {
                    title = asset.title?.text
                }

                ID_DESCRIPTION -> {
                    description = asset.data?.value
                }

                ID_CTA_DESCRIPTION -> {
                    ctaDescription = asset.data?.value
                }

                ID_SPONSORED -> {
                    sponsored = asset.data?.value
                }

                // The video tag comes from a data value, not a video object. makeAutoBinding has
                // no branch for it, so it is never bound to a view.
                ID_VIDEO -> {
                    vastTag = asset.data?.value
                }

                ID_RATING -> {
                    rating = asset.data?.value
                }

                ID_SOCIAL_LIKES -> {
                    socialLikes = asset.data?.value
                }

                ID_DOWNLOADS -> {
                    downloads = asset.data?.value
                }

                ID_PRICE -> {
                    price = asset.data?.value
                }

                ID_SALE_PRICE -> {
                    salePrice = asset.data?.value
                }

                ID_ADDRESS -> {
                    address = asset.data?.value
                }

                ID_PHONE -> {
                    phone = asset.data?.value
                }

                ID_DISPLAY_URL -> {
                    displayUrl = asset.data?.value
                }

                ID_DESCRIPTION_2 -> {
                    additionalDesc = asset.data?.value
                }

            }
        }
    }

    /**
     * Does nothing if the ad has no link. Otherwise it fires only the first click tracker, then
     * picks link.url if it is valid, else fallbackURL if that is valid. The callback gets the
     * parsed URI and returns true to have this method open it with ACTION_VIEW, or false to handle
     * it itself.
     */
    private fun onClickTrackers(context: Context, callToActionPerformed: (Uri) -> Boolean) {
        link?.let { link ->
            link.clickTrackers?.firstOrNull()?.let {
                // Track this URL
                AdClient.getInstance(context).trackAd(it, requestId, AdTrackerType.CLICKED)
            }
            // Any exception from parsing, from the callback or from startActivity is logged and
            // swallowed. The click tracker has already fired by then, even when navigation fails.
            try {
                val url = when {
                    URLUtil.isValidUrl(link.url) -> link.url
                    link.fallbackURL != null && URLUtil.isValidUrl(link.fallbackURL) -> link.fallbackURL
                    else -> null
                }
                val intentUri = Uri.parse(url)
                if(callToActionPerformed(intentUri)) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, intentUri))
                }
            } catch (t: Exception) {
                Vallavik.error(t, "Couldn't parse Ad click trackers link")
            }
        }
    }

    /**
     * ids maps an asset ID from the companion to a view resource ID in the activity's layout. The
     * context must be an Activity, or the cast throws. Each view must exist and be of the expected
     * type: ImageView, TextView or Button. Keys with no branch here, including ID_VIDEO, are
     * skipped.
     */
    internal fun makeAutoBinding(context: Context, ids: Map<Int, Int>, callToActionPerformed: (Uri) -> Boolean) {

        // Auto binding
        (context as Activity).let { activity ->

            ids.entries.forEach { entry ->

                when (entry.key) {

                    ID_IMAGE_ICON -> {
                        // Glide is tied to the activity here, so its loads follow the activity's
                        // lifecycle.
                        Glide.with(activity).load(iconUrl).into(activity.findViewById<ImageView>(entry.value))
                    }

                    ID_IMAGE_MAIN -> {
                        Glide.with(activity).load(mainImageUrl).into(activity.findViewById<ImageView>(entry.value))
                    }

                    ID_TITLE -> {
                        activity.findViewById<TextView>(entry.value).text = title
                    }

                    ID_DESCRIPTION -> {
                        activity.findViewById<TextView>(entry.value).text = description
                    }

                    ID_CTA_DESCRIPTION -> {
                        // The call-to-action view is the only one that gets a click listener.
                        // Tapping it runs the same path as performAdClicked.
                        with(activity.findViewById<Button>(entry.value)) {
                            text = ctaDescription
                            setOnClickListener {
                                onClickTrackers(context, callToActionPerformed)
                            }
                        }
                    }

                    ID_SPONSORED -> {
                        activity.findViewById<TextView>(entry.value).text = sponsored
                    }

                    ID_RATING -> {
                        activity.findViewById<TextView>(entry.value).text = rating
                    }

                    ID_SOCIAL_LIKES -> {
                        activity.findViewById<TextView>(entry.value).text = socialLikes
                    }

                    ID_DOWNLOADS -> {
                        activity.findViewById<TextView>(entry.value).text = downloads
                    }

                    ID_PRICE -> {
                        activity.findViewById<TextView>(entry.value).text = price
                    }

                    ID_SALE_PRICE -> {
                        activity.findViewById<TextView>(entry.value).text = salePrice
                    }

                    ID_ADDRESS -> {
                        activity.findViewById<TextView>(entry.value).text = address
                    }

                    ID_PHONE -> {
                        activity.findViewById<TextView>(entry.value).text = phone
                    }

                    ID_DISPLAY_URL -> {
                        activity.findViewById<TextView>(entry.value).text = displayUrl
                    }

                    ID_DESCRIPTION_2 -> {
                        activity.findViewById<TextView>(entry.value).text = additionalDesc
                    }

                }

            }
        }

        // Runs after every binding, so calling makeAutoBinding twice reports the render twice.
        performTrackers(context)
    }

    /**
     * Sends one RENDERED event per call, using the first tracker with eventType 1 and method 1.
     * Nothing is sent if there are no trackers, the array is empty, no tracker matches, or the
     * match has no url.
     */
    internal fun performTrackers(context: Context) {
        eventTracker?.let { trackers ->
            if(trackers.isNullOrEmpty()) {
                return@performTrackers
            }

            // First tracker with event type 1 and method 1
            val tracker = trackers.firstOrNull { item ->
                item.eventType == 1 && item.method == 1
            }
            tracker?.url?.let { url ->
                AdClient.getInstance(context).trackAd(url, requestId, AdTrackerType.RENDERED)
            }
        }
    }

    /**
     * Public way into the click handling. It behaves the same as tapping an auto-bound
     * call-to-action button.
     */
    fun performAdClicked(context: Context, callToActionPerformed: (Uri) -> Boolean) {
        onClickTrackers(context, callToActionPerformed)
    }

    @Keep
    companion object {
        /**
         * Asset IDs are matched against the asset ids in the response by bindingAssets and against
         * the map keys by makeAutoBinding. An asset whose response id differs from these values is
         * dropped.
         */
        const val ID_IMAGE_ICON         = 1
        const val ID_IMAGE_MAIN         = 2
        const val ID_TITLE              = 3
        const val ID_DESCRIPTION        = 4
        const val ID_CTA_DESCRIPTION    = 5
        const val ID_SPONSORED          = 6
        const val ID_VIDEO              = 7
        const val ID_RATING             = 8
        const val ID_SOCIAL_LIKES       = 9
        const val ID_DOWNLOADS          = 10
        const val ID_PRICE              = 11
        const val ID_SALE_PRICE         = 12
        const val ID_PHONE              = 13
        const val ID_ADDRESS            = 14
        const val ID_DESCRIPTION_2      = 15
        const val ID_DISPLAY_URL        = 16

        /**
         * Fills the new instance through apply. Assets are bound before the link and trackers are
         * stored, which does no harm since bindingAssets uses neither. A null assets array leaves
         * every asset field null.
         */
        fun create(requestId: String, nativeAdResponse: NativeAdResponse) = NativeAd().apply {
            this.requestId = requestId
            nativeAdResponse.assets?.let { assets -> bindingAssets(assets) }
            this.link = nativeAdResponse.link
            this.eventTracker = nativeAdResponse.eventTracker
        }
    }
}
