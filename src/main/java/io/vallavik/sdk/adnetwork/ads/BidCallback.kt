package io.vallavik.sdk.adnetwork.ads

import ad.network.Result2
import ad.webview.AdClient
import io.vallavik.sdk.adnetwork.models.bid.Bid

/**
 * Attaches the fetched passback markup of a bid to its AdView, tells the view's listener and sends
 * the bid's viewable tracking.
 */
internal class BidCallback(private val adView: AdView, private val bid: Bid) : (Result2<String>) -> Unit {

    override fun invoke(result: Result2<String>) {
        when (result) {
            is Result2.Success -> {
                adView.attachView(result.data, bid.bidRequestId!!, bid.price)
                adView.adListener?.onAdLoaded(adView.unitId!!)
                bid.extension?.viewableTracker?.let {
                    AdClient.getInstance(adView.context).trackAd(it, bid.bidRequestId, AdTrackerType.VIEWABLE)
                }
            }
            is Result2.Failure -> {
                adView.adListener?.onAdFailedToLoad(adView.unitId!!, "Load Ad failed: ${result.error.message}")
            }
        }
    }
}
