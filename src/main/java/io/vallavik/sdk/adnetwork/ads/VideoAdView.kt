/*
 * Loads and shows a video ad inside the BaseAdView frame, with size and format fixed to VIDEO.
 * loadAd requests a bid, processBid checks that the bid's markup is a valid URL and fetches the
 * VAST tag from it, and attachVideoContent swaps in a new VideoWebView playing that tag. Each
 * failure along the way reaches videoAdListener through onVideoAdFailedToLoad. On success,
 * onVideoAdLoaded is called with the markup URL and the viewable tracker is then sent.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.util.AttributeSet
import android.webkit.URLUtil

import androidx.annotation.Keep

import ad.webview.AdClient
import ad.webview.AdFormat
import ad.webview.VideoWebView
import ad.network.Result2
import io.vallavik.sdk.adnetwork.models.bid.Bid

@Keep
class VideoAdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : BaseAdView(context, attrs, defStyleAttr) {

    var videoAdListener: VideoAdListener? = null

    init {
        // Set before any load, so requestBid always receives the video size and format.
        this.size = AdSize.VIDEO
        this.type = AdFormat.VIDEO
    }

    /**
     * Left empty, so the view keeps the fixed video size whatever width it is given.
     */
    override fun adaptiveSize(width: Int) {

    }

    override fun loadAd(adRequest: AdRequest) {
        // Without a unit ID the failure is reported with -1 and no request is made.
        if (unitId == null) {
            val errorMessage = "Load Ad failed: missing Ad unit ID"
            videoAdListener?.onVideoAdFailedToLoad(-1, errorMessage)
            return
        }

        val adViewController = AdClient.getInstance(context)
        adViewController.requestBid(
            unitId!!,
            size,
            type,
            adRequest,
        ) { result ->
            when (result) {
                is Result2.Success -> {
                    processBid(result.data)
                }
                is Result2.Failure -> {
                    val errorMessage = "Load Ad failed: ${result.error.message}"
                    this.videoAdListener?.onVideoAdFailedToLoad(
                        this.unitId!!, errorMessage
                    )
                }
            }
        }
    }

    /**
     * The markup must be non-null and a valid URL before the VAST tag is fetched; the fetched
     * content, not the URL, is what the player receives.
     */
    private fun processBid(bid: Bid) {
        val adClient = AdClient.getInstance(context)
        val adMarkup = bid.adm
        if (adMarkup == null) {
            val errorMessage = "Load Ad failed: AdMarkup is not available"
            videoAdListener?.onVideoAdFailedToLoad(unitId!!, errorMessage)
        } else if (!URLUtil.isValidUrl(adMarkup)) {
            val errorMessage = "Load Ad failed: AdMarkup is invalid"
            videoAdListener?.onVideoAdFailedToLoad(unitId!!, errorMessage)
        } else {
            adClient.fetchVastTag(adMarkup) { response ->
                when (response) {
                    is Result2.Success -> {
                        // The player is attached before onVideoAdLoaded is called, so the listener
                        // finds it already in place.
                        attachVideoContent(response.data)
                        videoAdListener?.onVideoAdLoaded(
                            unitId!!, adMarkup
                        )
                        // Viewable tracking is sent once the player is attached.
                        bid.extension?.viewableTracker?.let { trackingUrl ->
                            adClient.trackAd(trackingUrl, bid.bidRequestId, AdTrackerType.VIEWABLE)
                        }
                    }
                    is Result2.Failure -> {
                        val errorMessage = "Load Ad failed: ${response.error.message}"
                        videoAdListener?.onVideoAdFailedToLoad(
                            unitId!!, errorMessage
                        )
                    }
                }
            }
        }
    }

    private fun attachVideoContent(vastTagContent: String) {
        // A new ad replaces the player of the one before.
        (0 until childCount).map(::getChildAt).filterIsInstance<VideoWebView>().forEach { removeView(it); it.destroy() }
        val videoWebView = VideoWebView(context, vastTagContent)
        addView(videoWebView)
    }
}
