package io.vallavik.sdk.adnetwork.ads

import androidx.annotation.Keep

/**
 *  Represents the sizes of ads.
 */
@Keep
class AdSize private constructor(val width: Int, val height: Int) {
    @Keep
    companion object {
        /**
         * Standard banner sizing. 320x50 density-independent pixels (dp).
         */
        val BANNER = AdSize(320, 50)

        /**
         * Full banner sizing. 468x60 density-independent pixels (dp).
         */
        val FULL_BANNER = AdSize(468, 60)

        /**
         * Large banner sizing. 320x100 density-independent pixels (dp).
         */
        val LARGE_BANNER = AdSize(320, 100)


        /**
         * Rectangle banner sizing. 250x250 density-independent pixels (dp).
         */
        val RECTANGLE = AdSize(250, 250)

        /**
         * Rectangle medium-size sizing. 300x250 density-independent pixels (dp).
         */
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /**
         * Rectangle video-size sizing. 480x360 density-independent pixels (dp).
         */
        val VIDEO = AdSize(480, 360)

        /**
         * Sizes are in dp, like the presets. No range check is made, so zero or negative values
         * pass through. adaptiveSize builds its scaled size here.
         */
        fun forCustomBanner(width: Int, height: Int): AdSize {
            return AdSize(width, height)
        }
    }
}
