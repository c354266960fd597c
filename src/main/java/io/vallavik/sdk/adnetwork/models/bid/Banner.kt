/*
 * Banner size for an OpenRTB impression; Gson omits null fields by default.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class Banner {
    @SerializedName("w") var width: Int? = null
    @SerializedName("h") var height: Int? = null
}
