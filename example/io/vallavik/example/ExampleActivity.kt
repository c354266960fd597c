package io.vallavik.example

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.ads.AdListener
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.AdView
import io.vallavik.sdk.adnetwork.ads.NativeAd
import io.vallavik.sdk.adnetwork.ads.NativeAdListener
import io.vallavik.sdk.adnetwork.ads.NativeAdLoader
import io.vallavik.sdk.adnetwork.ads.NativeAdTemplateView
import io.vallavik.sdk.adnetwork.ads.VideoAdListener
import io.vallavik.sdk.adnetwork.ads.VideoAdLoader
import io.vallavik.sdk.adnetwork.ads.VideoAdView
import io.vallavik.sdk.internal.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * A host app's screen, as an app would write it: it places the SDK's ad views, loads them with the
 * stand-in's unit ids (1 banner, 2 video, 3 native, 4 banner shown by its passback), records
 * analytics, and flushes them when it stops. It prints what each listener receives.
 */
class ExampleActivity : Activity() {
    /** What the listeners received, in order; the last entry is written when the flush is done. */
    val answers = CopyOnWriteArrayList<String>()
    val listeners = 5

    private fun answer(text: String) {
        println("listener: $text")
        answers.add(text)
    }

    private fun adListener(name: String) = object : AdListener {
        override fun onAdLoaded(adUnitID: Int) = answer("$name onAdLoaded($adUnitID)")
        override fun onAdFailedToLoad(adUnitID: Int, error: String) = answer("$name onAdFailedToLoad($adUnitID, $error)")
    }

    private fun videoListener(name: String) = object : VideoAdListener {
        override fun onVideoAdLoaded(adUnitID: Int, adMarkup: String) = answer("$name onVideoAdLoaded($adUnitID, $adMarkup)")
        override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) = answer("$name onVideoAdFailedToLoad($adUnitID, $error)")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)

        for ((unit, adSize) in listOf(1 to AdSize.BANNER, 4 to AdSize.MEDIUM_RECTANGLE)) {
            val banner = AdView(this).apply { unitId = unit; size = adSize; adListener = adListener("AdView") }
            layout.addView(banner)
            banner.loadAd(AdRequest())
        }
        val video = VideoAdView(this, null).apply { unitId = 2; videoAdListener = videoListener("VideoAdView") }
        layout.addView(video)
        video.loadAd(AdRequest())
        VideoAdLoader.Builder(this, 2, AdSize.VIDEO).build()
            .apply { listener = videoListener("VideoAdLoader") }
            .loadAd(AdRequest())
        val native = NativeAdTemplateView(this)
        layout.addView(native)
        NativeAdLoader.Builder(this, 3).build().apply {
            listener = object : NativeAdListener {
                override fun onNativeAdLoaded(adUnitID: Int, nativeAd: NativeAd) = answer("NativeAdLoader onNativeAdLoaded($adUnitID, ${nativeAd.getTitle()})")
                override fun onNativeAdFailedToLoad(adUnitID: Int, error: String) = answer("NativeAdLoader onNativeAdFailedToLoad($adUnitID, $error)")
            }
        }.loadAd(AdRequest(), native)

        val vallavik = Vallavik.with(this)
        vallavik.identify("example-user")
        vallavik.screen("Example", null)
        vallavik.track("Example Opened", Properties().putValue("ads", 5) as Properties)
    }

    override fun onStop() {
        super.onStop()
        // performFlush uploads on the calling thread, so it runs off the main thread.
        thread {
            Vallavik.with(this).performFlush()
            answer("performFlush done")
        }
    }
}
