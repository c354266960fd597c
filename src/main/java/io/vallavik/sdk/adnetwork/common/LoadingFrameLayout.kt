package io.vallavik.sdk.adnetwork.common

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A FrameLayout with a centred progress indicator, hidden until showLoading.
 */
class LoadingFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val progressBar = ProgressBar(context).apply { visibility = GONE }

    init {
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun showLoading() {
        progressBar.visibility = VISIBLE
        // Children inflated later are drawn above it otherwise.
        progressBar.bringToFront()
    }

    fun hideLoading() {
        progressBar.visibility = GONE
    }

    /**
     * A ProgressBar stops animating once it is hidden, so stopping is hiding.
     */
    fun stopLoading() = hideLoading()
}
