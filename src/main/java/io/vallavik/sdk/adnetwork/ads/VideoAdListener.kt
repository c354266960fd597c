/*
 * Gets a video unit's loaded markup or its failure message.
 */
package io.vallavik.sdk.adnetwork.ads

import androidx.annotation.Keep

@Keep
interface VideoAdListener {
    fun onVideoAdLoaded(adUnitID: Int, adMarkup: String)

    fun onVideoAdFailedToLoad(adUnitID: Int, error: String)
}
