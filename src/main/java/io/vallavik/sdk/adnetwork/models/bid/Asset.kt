/*
 * Gson models for the assets of a native ad response, each tied to its request asset by id.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * OpenRTB native asset. Only the response form is used.
 */
class Asset {

    class Response {
        /**
         * Stays 0 when the response has no id.
         */
        @SerializedName("id") var id: Int = 0
        @SerializedName("title") var title: Title? = null
        @SerializedName("img") var image: Image? = null
        @SerializedName("data") var data: Data? = null
    }

    class Title {
        @SerializedName("text") var text: String? = null
    }

    class Image {
        @SerializedName("url") var url: String = ""
        /**
         * w and h stay null when the response omits them.
         */
        @SerializedName("w") var width: Int? = null
        @SerializedName("h") var height: Int? = null
    }

    class Data {
        @SerializedName("value") var value: String? = null
    }
}
