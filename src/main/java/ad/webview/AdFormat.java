/*
 * Enumerates three ad formats, each carrying a fixed string in value.
 */
package ad.webview;

import org.jetbrains.annotations.NotNull;

public enum AdFormat {
  BANNER("banner"),
  VIDEO("video"),
  NATIVE("native-ads");

  @NotNull
  public final String value;

  AdFormat(String value) {
    this.value = value;
  }
}
