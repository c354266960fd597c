/*
 * Requests a video bid for one ad unit and passes either the returned ad markup or an error
 * message to a listener. With no listener set, the results are dropped.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Context

import androidx.annotation.Keep

import ad.webview.AdClient
import ad.webview.AdFormat
import ad.network.Result2

@Keep
class VideoAdLoader(
    context: Context, private val adUnitID: Int, private val adSize: AdSize?
) {

    private var adViewController: AdClient = AdClient.getInstance(context)
    var listener: VideoAdListener? = null

    companion object

    /**
     * Only forwards its arguments to the constructor.
     */
    @Keep
    class Builder(
        private val context: Context, private val adUnitID: Int, private val adSize: AdSize?
    ) {
        fun build(): VideoAdLoader {
            return VideoAdLoader(context, adUnitID, adSize)
        }
    }

    /**
     * The markup is passed on as it comes, without the null and URL checks that VideoAdView
     * applies. Failure messages are prefixed with "Load Ad failed:".
     */
    fun loadAd(adRequest: AdRequest) {
        adViewController.requestBid(adUnitID, adSize, AdFormat.VIDEO, adRequest) { result ->
            when (result) {
                is Result2.Success -> {
                    val adMarkup = result.data.adm!!
                    listener?.onVideoAdLoaded(adUnitID, adMarkup)
                }
                is Result2.Failure -> {
                    val errorMessage = "Load Ad failed: ${result.error.message}"
                    listener?.onVideoAdFailedToLoad(adUnitID, errorMessage)
                }
            }
        }
    }
}
