/*
 * Gson model of an outgoing bid request whose JSON keys follow the OpenRTB bid request object.
 * Callers build it from an id and fill the public vars. Nothing in the class assigns the private
 * ones, so they keep their defaults.
 */
package ad.network

import com.google.gson.annotations.SerializedName

import io.vallavik.sdk.adnetwork.models.bid.ApplicationInfo
import io.vallavik.sdk.adnetwork.models.bid.Device
import io.vallavik.sdk.adnetwork.models.bid.Impression
import io.vallavik.sdk.adnetwork.models.bid.Regs
import io.vallavik.sdk.adnetwork.models.bid.Source
import io.vallavik.sdk.adnetwork.models.bid.User

/**
 * As a data class, its equals, hashCode and toString cover only requestId, so two requests with
 * the same id compare equal whatever their other fields hold.
 */
@Suppress("MemberVisibilityCanBePrivate")
data class BidRequest(
  @SerializedName("id") val requestId: String
) {
  @SerializedName("imp") var impressions: Array<Impression>? = null
  @SerializedName("app") var app: ApplicationInfo? = null
  @SerializedName("device") var device: Device? = null
  @SerializedName("user") var user: User? = null

  @SerializedName("test") private var test: Int? = null
  @SerializedName("at") private var auctionType: Int? = null
  @SerializedName("tmax") private var timeoutMax: Int? = null
  @SerializedName("wseat") private var whitelistSeats: Array<String>? = null
  @SerializedName("bseat") private var blacklistSeats: Array<String>? = null
  @SerializedName("allimps") private var allImpressions: Int? = null
  @SerializedName("cur") private var currencies: Array<String>? = null
  @SerializedName("wlang") private var languages: Array<String>? = null
  @SerializedName("bcat") private var blockedCategories: Array<String>? = null
  @SerializedName("badv") private var blockedAdvertisers: Array<String>? = null
  @SerializedName("bapp") private var blockedApps: Array<String>? = null
  /**
   * Never null, unlike the other optional fields.
   */
  @SerializedName("source") private var source: Source = Source()
  @SerializedName("regs") private var regs: Regs? = null
  @SerializedName("ext") var extensions: Map<String, Any>? = null
}
