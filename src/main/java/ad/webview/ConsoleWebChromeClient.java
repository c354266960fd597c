package ad.webview;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.vallavik.sdk.Vallavik;

import org.jetbrains.annotations.Nullable;

/**
 *
 * Logs WebView console messages and JavaScript alerts.
 *
 */

public final class ConsoleWebChromeClient extends WebChromeClient {
  @Override
  public void onShowCustomView(@Nullable View view, @Nullable CustomViewCallback callback) {
    super.onShowCustomView(view, callback);
  }

  /**
   * Returning true marks the alert handled, so WebView shows no dialog; the message is only
   * logged, and the alert is confirmed so the page's script goes on.
   */
  public boolean onJsAlert(@Nullable WebView view, @Nullable String url, @Nullable String message, @Nullable JsResult result) {
  
    Vallavik.Companion.info("Received javascript alert: " + message + " while loading " + url);
    if (result != null) result.confirm();
    return true;
  }

  /**
   * Returning true marks the message handled, so WebView does not log it again itself.
   */
  public boolean onConsoleMessage(@Nullable ConsoleMessage message) {
    
    // A null message logs the literal text "null" for each field instead of throwing.
    Vallavik.Companion.info(
    
    "Received console message: " 
    + (message != null ? message.message() : null)
    + " at line "
    + (message != null ? message.lineNumber() : null)
    + " with sourceId "
    + (message != null ? message.sourceId() : null)
    
    );
  
    return true;
  }
}
