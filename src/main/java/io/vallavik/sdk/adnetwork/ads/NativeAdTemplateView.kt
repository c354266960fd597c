/*
 * Renders a native ad into one of three inflated layouts, chosen once from the template XML
 * attribute at construction. Callers hand an ad to setNativeAd, which waits two seconds on the
 * main thread. Then bindingView fills the text and image views, setupAdClicked wires the click
 * handler (or the handler is removed), and the loading overlay is hidden. A click sends the first
 * click tracker and picks a valid URL. It offers that URL to the optional listener and otherwise
 * opens it with an ACTION_VIEW intent.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Keep
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.R
import io.vallavik.sdk.adnetwork.common.LoadingFrameLayout
import io.vallavik.sdk.adnetwork.models.bid.Link
import ad.webview.AdClient

@Keep
class NativeAdTemplateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(
    context, attrs, defStyleAttr
) {

    /**
     * Shared client, used here only to send click tracking.
     */
    private val adViewController: AdClient = AdClient.getInstance(context)
    /**
     * Fixed at construction; bindingView also reads it so that only MEDIUM resizes the main image.
     */
    private val template: TemplateView
    private lateinit var mainLayout: LoadingFrameLayout
    private lateinit var container: ViewGroup
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var error: TextView
    /**
     * These three are used only through safe calls, so binding skips any of them that the inflated
     * layout does not contain.
     */
    private var icon: ImageView? = null
    private var cta: TextView? = null
    private lateinit var sponsor: TextView
    private var mainImage: ImageView? = null

    /**
     * Set through setOnAdClickListener and read at click time, so a listener set after binding
     * still applies.
     */
    private var onClickListener: ((NativeAdTemplateView, Uri) -> Boolean)? = null

    /**
     * Declaration order matters: the template attribute's integer value indexes values(), so 0 is
     * DEFAULT, 1 MEDIUM and 2 ARTICLE.
     */
    @Keep
    enum class TemplateView {
        DEFAULT, MEDIUM, ARTICLE
    }

    init {
        val attributes: TypedArray = context.obtainStyledAttributes(
            attrs, R.styleable.NativeAdTemplateView, 0, 0
        )
        // A missing attribute gives 0 and thus DEFAULT; a value above 2 throws an out-of-bounds
        // exception here.
        template = TemplateView.values()[attributes.getInteger(
            R.styleable.NativeAdTemplateView_template, 0
        )]
        // recycle returns the TypedArray to the pool, so it must come after the last read.
        attributes.recycle()

        val templateId: Int = when (template) {
            TemplateView.DEFAULT -> R.layout.ant_default_template_view
            TemplateView.MEDIUM -> R.layout.ant_medium_template_view
            TemplateView.ARTICLE -> R.layout.ant_article_template_view
        }

        // Inflating with this view as root attaches the template as a child, so the findViewById
        // calls below search it.
        View.inflate(context, templateId, this)

        mainLayout = findViewById(R.id.ant_layout_container)
        container = findViewById(R.id.ant_container)
        title = findViewById(R.id.ant_title)
        description = findViewById(R.id.ant_description)
        error = findViewById(R.id.ant_error)
        icon = findViewById(R.id.ant_icon)
        cta = findViewById(R.id.ant_cta)
        sponsor = findViewById(R.id.ant_sponsor)
        mainImage = findViewById(R.id.ant_main_image)
    }

    /**
     * A null ad hides the content container and shows the error view instead. Otherwise each
     * present view is filled from the ad and its placeholder background is made transparent.
     */
    private fun bindingView(nativeAd: NativeAd?) {
        if (nativeAd == null) {
            container.visibility = View.GONE
            error.visibility = View.VISIBLE
            return
        }
        // The loading overlay is shown only when coming from a hidden container, for example after
        // a null ad; setNativeAd hides it again right after binding.
        if (container.visibility != View.VISIBLE) {
            container.visibility = View.VISIBLE
            error.visibility = View.GONE
            startLoading()
        }
        val transparent = ContextCompat.getColor(context, android.R.color.transparent)
        title.setBackgroundColor(transparent)
        title.text = nativeAd.getTitle() ?: ""
        description.setBackgroundColor(transparent)
        description.text = nativeAd.getDescription()
        sponsor.setBackgroundColor(transparent)
        // The sponsor view is shown only when the ad gives a sponsor text, so an earlier bind's
        // sponsor is hidden rather than left on screen.
        nativeAd.getSponsored()?.let {
            sponsor.text = it
            sponsor.visibility = View.VISIBLE
        } ?: run {
            sponsor.visibility = View.GONE
        }
        cta?.apply {
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.cta_button)
            )
            text = nativeAd.getCtaDescription() ?: ""
        }

        // Without an icon URL the icon keeps whatever image and background it already had.
        nativeAd.getIconUrl()?.let {
            icon?.let { image -> Glide.with(context).load(it).into(image) }
            icon?.setBackgroundColor(transparent)
        }

        // Only MEDIUM resizes the image view to the view's current width minus 16dp, with the
        // height taken from the metadata ratio.
        nativeAd.getMainImageUrl()?.let {
            if (template == TemplateView.MEDIUM) {
                val padding = 16f
                val resizedWidth = (width - TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, padding, Resources.getSystem().displayMetrics
                )).toInt()
                val ratio = nativeAd.getMainImageMetadata()?.let { it.height / it.width }
                // Falls back to a 16:9 image when no metadata is given
                val imageRatio: Float = ratio ?: 0.5625f
                // Example: a width of 1080px at density 2.625 makes 16dp equal 42px, so
                // resizedWidth is 1038 and, with the 0.5625 default, the height is 583.
                val imageHeight = (resizedWidth * imageRatio).toInt()
                mainImage?.apply {
                    layoutParams = LinearLayout.LayoutParams(resizedWidth, imageHeight)
                }
            }
            mainImage?.let { image -> Glide.with(context).load(it).into(image) }
            mainImage?.setBackgroundColor(transparent)
        }
    }

    /**
     * Replaces any earlier click listener on the whole layout. The click tracker fires before URL
     * handling, so it is sent even if opening the URL fails.
     */
    private fun setupAdClicked(link: Link, requestId: String?) {
        mainLayout.setOnClickListener {
            // Only the first click tracker is sent; a null or empty list sends none.
            val clickUrl = link.clickTrackers?.firstOrNull()
            if (clickUrl != null) {
                adViewController.trackAd(clickUrl, requestId, AdTrackerType.CLICKED)
            }
            try {
                // link.url is used when valid; the fallback is used only when url is invalid and
                // the fallback itself is valid.
                val urlString: String? = if (URLUtil.isValidUrl(link.url)) {
                    link.url
                } else if (link.fallbackURL != null && URLUtil.isValidUrl(link.fallbackURL)) {
                    link.fallbackURL
                } else {
                    null
                }
                val clickUri = Uri.parse(urlString)

                // A listener returning true handles the click itself
                val isIntercepted = onClickListener?.invoke(this, clickUri) ?: false
                // Nothing is opened when the listener returned true.
                if (!isIntercepted) {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, clickUri)
                    )
                }
            } catch (exception: Exception) {
                // Any failure while parsing the URL or starting the activity is logged, and the
                // click is otherwise dropped.
                Vallavik.error(exception, "NativeAdTemplateView: Couldn't parse Ad clickTracker link")
            }
        }
    }

    /**
     * Ends the loading state and also hides the overlay.
     */
    private fun stopLoading() {
        mainLayout.stopLoading()
        mainLayout.hideLoading()
    }

    private fun startLoading() {
        mainLayout.showLoading()
    }

    /**
     * Passing null clears the listener, so clicks open the URL directly.
     */
    fun setOnAdClickListener(listener: ((NativeAdTemplateView, Uri) -> Boolean)?) {
        this.onClickListener = listener
    }

    /**
     * Can be called from any thread because the work is posted to the main looper. Each call posts
     * its own delayed bind, so calls take effect in order two seconds later.
     */
    internal fun setNativeAd(nativeAd: NativeAd?) {
        Handler(Looper.getMainLooper()).postDelayed({
            bindingView(nativeAd)
            val requestId = nativeAd?.getRequestId()
            val link = nativeAd?.getLink()
            // Without a link, the click listener of an earlier bind is removed.
            if (link != null) {
                setupAdClicked(link, requestId)
            } else {
                mainLayout.setOnClickListener(null)
            }
            // Runs for null ads too, so the overlay is hidden whether the content view or the
            // error view ends up shown.
            stopLoading()
        }, 2000)
    }

}
