/*
 * Provides one shared client that builds and sends bid requests, fires tracker URLs, and fetches
 * passback and VAST content. All network work runs on a single IO coroutine scope owned by the
 * instance. Bid results are handed back to the caller on the main thread. Tracker outcomes are
 * only logged.
 */
package ad.webview

import ad.network.AdNetworkClient
import app.http.AdError
import ad.network.BidManager
import ad.network.Result2
import android.content.Context
import app.serial.SingletonHolder
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.AdTrackerType
import io.vallavik.sdk.adnetwork.models.bid.Banner
import io.vallavik.sdk.adnetwork.models.bid.Bid
import io.vallavik.sdk.adnetwork.models.bid.Video
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdClient(context: Context) {
    private val api: BidManager = BidManager.getInstance(context)
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    val apiClient: AdNetworkClient = AdNetworkClient.factory.getInstance(context)

    /**
     * The companion creates instances through the AdClient constructor, taking a Context.
     */
    companion object : SingletonHolder<AdClient, Context>(::AdClient)

    fun requestBid(slot: Int, size: AdSize?, adType: AdFormat, adRequest: AdRequest, callback: (Result2<Bid>) -> Unit) {
        // BANNER marks the first impression with an empty Banner, and every other format gets an
        // empty Video. The !! throws if the built request has no impressions list, and first()
        // throws if that list is empty.
        val br = if (adType == AdFormat.BANNER) {
            api.createBidRequest(adRequest).apply {
                impressions!!.first().banner = Banner()
            }
        } else {
            api.createBidRequest(adRequest).apply {
                impressions!!.first().video = Video()
            }
        }
        // The request is built on the caller's thread, sent on IO, and the callback is switched to
        // Main.
        scope.launch {
            val result = api.requestBid(slot, adType, size, br)
            withContext(Dispatchers.Main) {
                callback(result)
            }
        }
    }

    fun trackAd(url: String, requestId: String?, type: AdTrackerType){
        // A null requestId stops here with a log line, and no request is made.
        if(requestId == null) {
            Vallavik.info("Request ViewAd failed: missing requestId")
            return
        }
        // The tracker URL carries a placeholder for the request id
        val actualUrl = url.replace("{{REQUEST_ID}}", requestId)
        scope.launch {
            val uploadResult = apiClient.getServiceResponse<String>(actualUrl)
            // Any failed upload is reported with a fixed AdError, code -1, so the original failure
            // detail is not carried over.
            val result = if (uploadResult.isSuccess) {
                Result2.Success("OK")
            } else {
                val error = AdError(-1, "Couldn't perform viewAd check", AdError.ErrorType.NOT_DEFINED)
                Result2.Failure(error)
            }
            if (result is Result2.Success) {
                Vallavik.info("Perform ${type.name} tracker succeed")
            } else {
                Vallavik.info("Perform ${type.name} tracker failed due to: ${(result as Result2.Failure).error.message}")
            }
        }
    }

    /** Fetches a passback page; the callback gets its content on the main thread. */
    fun fetchPassBack(url: String, callback: (Result2<String>) -> Unit) {
        // The fetcher receives this client and runs inside the IO scope.
        scope.launch { PassBackFetcher(this@AdClient, url, callback).fetch() }
    }

    /** Fetches a VAST document; the callback gets it on the main thread. */
    fun fetchVastTag(url: String, callback: (Result2<String>) -> Unit) {
        scope.launch { VastTagFetcher(this@AdClient, url, callback).fetch() }
    }
}
