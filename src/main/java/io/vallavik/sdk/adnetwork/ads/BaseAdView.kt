package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.annotation.Keep

import ad.webview.AdFormat

/**
 * Base of the ad views. Set unitId before loadAd; size may stay null.
 */
@Keep
abstract class BaseAdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var unitId: Int? = null
    var size: AdSize? = null
    var type: AdFormat = AdFormat.BANNER

    /**
     * Fits the ad size to a width in pixels.
     */
    abstract fun adaptiveSize(width: Int)

    abstract fun loadAd(adRequest: AdRequest)
}
