package io.vallavik.sdk.adnetwork.ads

import android.app.Activity
import android.content.Context
import android.net.Uri

import androidx.annotation.Keep

import com.google.gson.Gson

import ad.webview.AdClient
import ad.webview.AdFormat
import ad.network.Result2
import io.vallavik.sdk.adnetwork.models.bid.NativeAdResponse

@Keep
class NativeAdLoader(context: Context, private val adUnitID: Int) {

    private var adViewController: AdClient = AdClient.getInstance(context)
    var listener: NativeAdListener? = null

    @Keep
    class Builder(private val context: Context, private val adUnitID: Int) {
        fun build(): NativeAdLoader {
            return NativeAdLoader(context, adUnitID)
        }
    }

    /**
     * Shows the ad in the template view; with no ad the view shows its error text.
     */
    fun loadAd(adRequest: AdRequest, templateView: NativeAdTemplateView) {
        loadAd(adRequest) { nativeAd -> templateView.setNativeAd(nativeAd) }
    }

    /**
     * Binds the ad into the activity's views: ids maps NativeAd.ID_* asset ids to view ids. The
     * callback gets the CTA's link and returns false to keep it from being opened.
     */
    fun loadAd(adRequest: AdRequest, activity: Activity, ids: Map<Int, Int>, callToActionPerformed: (Uri) -> Boolean) {
        loadAd(adRequest) { nativeAd -> nativeAd?.makeAutoBinding(activity, ids, callToActionPerformed) }
    }

    private fun loadAd(adRequest: AdRequest, show: (NativeAd?) -> Unit) {
        adViewController.requestBid(adUnitID, null, AdFormat.NATIVE, adRequest) { result ->
            when (result) {
                is Result2.Success -> {
                    // The markup is the native response as JSON.
                    val response = Gson().fromJson(result.data.adm, NativeAdResponse::class.java)
                    val nativeAd = NativeAd.create(result.data.bidRequestId!!, response)
                    show(nativeAd)
                    listener?.onNativeAdLoaded(adUnitID, nativeAd)
                }
                is Result2.Failure -> {
                    show(null)
                    val errorMessage = "Load Ad failed: ${result.error.message}"
                    listener?.onNativeAdFailedToLoad(adUnitID, errorMessage)
                }
            }
        }
    }
}
