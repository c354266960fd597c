/*
 * Gson model of an impression's video object, using OpenRTB-style keys such as w, h, mimes and
 * skipmin. Every field is nullable, and Gson by default leaves null fields out of the JSON it
 * writes, so only the limits that were set are sent.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class Video {
    @SerializedName("w") var width: Int? = null
    @SerializedName("h") var height: Int? = null
    @SerializedName("mimes") var mimes: List<String>? = null
    @SerializedName("linearity") var linearity: Int? = null
    @SerializedName("skip") var skip: Int? = null
    @SerializedName("skipmin") var skipMin: Int? = null
    @SerializedName("skipafter") var skipAfter: Int? = null
    @SerializedName("startdelay") var startDelay: Int? = null
    @SerializedName("minbitrate") var minBitrate: Int? = null
    @SerializedName("maxbitrate") var maxBitrate: Int? = null
    @SerializedName("minduration") var minDuration: Int? = null
    @SerializedName("maxduration") var maxDuration: Int? = null
    @SerializedName("protocols") var protocols: List<Int>? = null
    @SerializedName("loop") var loop: Int? = null
}
