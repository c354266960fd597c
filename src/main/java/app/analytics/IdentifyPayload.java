/*
 * Builds identify payloads: the nested Builder checks that a user id or traits are present, then
 * constructs an IdentifyPayload that hands the common fields to BasePayload with the identify type
 * and stores traits under the "traits" key.
 */
package app.analytics;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IdentifyPayload extends BasePayload {
  public IdentifyPayload(@Nullable String messageId, @Nullable Date timestamp, @Nullable Map context, @Nullable Map integrations, @Nullable String userId, @Nullable String anonymousId, @Nullable Map traits, boolean localTime) {
    super(BasePayload.Type.identify, messageId, timestamp, context, integrations, userId, anonymousId, localTime);
    this.put("traits", traits);
  }

  @Override
  @NotNull
  public String toString() {
    return "IdentifyPayload{\"userId=\"" + this.getString("userId") + '}';
  }

  public static final class Builder extends BasePayload.Builder {
    @Nullable
    public Map<String, Object> traits;

    @Override
    @NotNull
    public BasePayload build(@Nullable String messageId, @Nullable Date timestamp, @Nullable Map context, @Nullable Map integrations, @Nullable String userId, @Nullable String anonymousId, boolean localTime) {
      // Rejects only when both are missing: a null or empty userId passes if traits has at least
      // one entry, and null or empty traits pass if userId is non-empty.
      if ((userId == null || userId.length() == 0) && (this.traits == null || this.traits.isEmpty())) {
        throw new NullPointerException("either userId or traits are required");
      } else {
        return new IdentifyPayload(messageId, timestamp, context, integrations, userId, anonymousId, this.traits, localTime);
      }
    }

    @Override
    @NotNull
    public BasePayload.Builder self() {
      return this;
    }

    public Builder() {
    }
  }
}
