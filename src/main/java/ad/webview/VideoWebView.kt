package ad.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.annotation.RequiresApi

import io.vallavik.sdk.Vallavik

import org.json.JSONException
import org.json.JSONObject

class VideoWebView : WebView {

  /**
   * Set by the one-argument constructor, which the two-argument constructor also runs, so it is
   * true on every instance; it gates playAd in handleNativeCallback.
   */
  private val ready: Boolean

  /**
   * Only the two-argument constructor assigns this, and only that constructor installs
   * VastWebViewClient, so injectVastPlayer reads it only where it is initialized.
   */
  private lateinit var vastTagContent: String

  constructor(context: Context?) : super(context) {
    ready = true
  }

  constructor(context: Context, vastTagContent: String) : this(context) {
    this.vastTagContent = vastTagContent
    // Settings and clients come before loadUrl so JavaScript is on and the onPageFinished hook is
    // in place when the player page loads.
    configureSettings()
    setupClients()
    loadUrl("file:///android_asset/vallavik_vast_player.html")
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun configureSettings() {
    settings.apply {
      setSupportZoom(false)
      cacheMode = WebSettings.LOAD_NO_CACHE
      mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
      javaScriptEnabled = true
      javaScriptCanOpenWindowsAutomatically = true
      builtInZoomControls = false
      loadsImagesAutomatically = true
      useWideViewPort = false
      // Lets playback started by the page's script begin without a tap.
      mediaPlaybackRequiresUserGesture = false
      allowFileAccess = false
      allowContentAccess = false
    }

    val cookieManager = CookieManager.getInstance()
    if (cookieManager != null) {
      cookieManager.acceptThirdPartyCookies(this)
    }

    isHorizontalFadingEdgeEnabled = false
    isVerticalFadingEdgeEnabled = false
    isHorizontalScrollBarEnabled = false
    isVerticalScrollBarEnabled = false
    setBackgroundColor(Color.DKGRAY)
    scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY
  }

  private fun setupClients() {
    webViewClient = VastWebViewClient()
    webChromeClient = ConsoleWebChromeClient()
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
  }

  private class VastWebViewClient : WebViewClient() {

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
      url?.let { jUrl ->
        if (jUrl.startsWith("javascript")) return false
        if (jUrl.startsWith("video://")) {
          handleNativeCallback(view as VideoWebView, jUrl)
          return true
        }
      }
      (view as VideoWebView?)?.let {
        url?.let { jUrl ->
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(jUrl))
          intent.addCategory(Intent.CATEGORY_BROWSABLE)
          // With component and selector cleared, the link resolves only to activities that accept
          // browsable VIEW intents.
          intent.component = null
          intent.selector = null
          it.context.startActivity(intent)
        }
      }
      return true
    }

    /**
     * API 23+ callback, which logs only when an error object is supplied.
     */
    @RequiresApi(23)
    override fun onReceivedError(
      view: WebView?,
      request: WebResourceRequest?,
      error: WebResourceError?
    ) {
      error?.let {
        Vallavik.debug(
          "error - code: ${it.errorCode}" +
                  " - description: ${it.description}" +
                  " - failingUrl: ${request?.url}"
        )
      }
    }

    @Deprecated(
      "Deprecated in Java",
      ReplaceWith(
        "super.onReceivedError(view, errorCode, description, failingUrl)",
        "android.webkit.WebViewClient"
      )
    )
    /**
     * Pre-23 callback with the same log format.
     */
    override fun onReceivedError(
      view: WebView?,
      errorCode: Int,
      description: String?,
      failingUrl: String?
    ) {
      Vallavik.debug(
        "error - code: $errorCode" +
                " - description: $description" +
                " - failingUrl: $failingUrl"
      )
    }

    /**
     * Injection waits for the page to finish so window.createVastPlayer is defined before it is
     * called.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
      super.onPageFinished(view, url)
      (view as? VideoWebView)?.let {
        injectVastPlayer(it)
      }
    }
  }

  companion object {

    private fun injectVastPlayer(vastView: VideoWebView) {
      // Base64-encode the VAST tag so it can be embedded safely in the JavaScript string
      val sanitizedVastTag = String(
        Base64.encode(vastView.vastTagContent.toByteArray(), Base64.NO_WRAP)
      )
      // Base64 output has only letters, digits, +, / and =, and NO_WRAP adds no newlines, so the
      // tag cannot break out of the single-quoted string.
      val jsPlayVideo = "javascript:window.createVastPlayer('" + sanitizedVastTag + "')"
      try {
        vastView.evaluateJavascript(jsPlayVideo, null)
      } catch (e: Exception) {
        Vallavik.error(e, "injectJavaScript error")
      }
    }

    private fun handleNativeCallback(vastView: VideoWebView, url: String) {
      // Strips the scheme, leaving the base64 JSON payload to decode.
      val uri = url.replaceFirst("video://", "")
      val vastEventData = Base64.decode(uri, Base64.NO_WRAP)
      val eventJson = String(vastEventData)
      try {
        // getString throws JSONException when "event" is absent, which the outer catch logs. For
        // example, a payload of {"event":"AdLoaded"} reaches the branch that calls playAd.
        val event: String? = JSONObject(eventJson).getString("event")
        if (event.isNullOrEmpty()) return
        // Only AdLoaded is acted on, and every other event name is ignored.
        when (event) {
          "AdLoaded" -> {
            if (vastView.ready) {
              try {
                vastView.evaluateJavascript("javascript:window.playAd()", null)
              } catch (e: Exception) {
                Vallavik.error(e, "injectJavaScript error")
              }
            }
          }
        }
      } catch (e: JSONException) {
        Vallavik.error(e, "dispatchNativeCallback error")
      }
    }
  }

}
