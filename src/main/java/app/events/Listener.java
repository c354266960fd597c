/*
 * Declares callbacks: one signalling readiness, and a nested one receiving built payloads.
 */
package app.events;

import app.analytics.BasePayload;

import org.jetbrains.annotations.NotNull;

public interface Listener {
  void onReady();

  public interface PayloadListener {
    void onPayload(@NotNull BasePayload payload);
  }
}
