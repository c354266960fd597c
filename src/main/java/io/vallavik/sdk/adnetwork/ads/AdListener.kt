package io.vallavik.sdk.adnetwork.ads

import android.net.Uri
import androidx.annotation.Keep

/**
 * Host apps implement this. Callbacks get the ad unit ID, or -1 when none is set. The default true
 * lets AdView open the clicked URI externally.
 */
@Keep
interface AdListener {
    /**
     * Called when an ad is received and loaded.
     */
    fun onAdLoaded(adUnitID: Int)

    /**
     * Called when an ad request failed.
     */
    fun onAdFailedToLoad(adUnitID: Int, error: String)

    /**
     * Called when an ad gets clicked.
     */
    @Keep
    fun shouldOverrideOnAdClicked(view: BaseAdView, uri: Uri?): Boolean {
        // you can check uri string value here to avoid opening map navigation for address or phone
        return true
    }

    /**
     * Called when the CallToAction is performed.
     */
    @Keep
    fun callToActionPerformed(uri: Uri?): Boolean {
        // you can check uri string value here to avoid opening map navigation for address or phone
        return true
    }
}
