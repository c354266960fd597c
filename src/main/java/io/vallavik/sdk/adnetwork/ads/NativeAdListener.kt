/*
 * Receives NativeAdLoader's result for one ad unit, success or failure.
 */
package io.vallavik.sdk.adnetwork.ads

import androidx.annotation.Keep

@Keep
interface NativeAdListener {
    fun onNativeAdLoaded(adUnitID: Int, nativeAd: NativeAd)

    fun onNativeAdFailedToLoad(adUnitID: Int, error: String)
}
