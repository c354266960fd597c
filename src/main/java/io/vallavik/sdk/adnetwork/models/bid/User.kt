/*
 * Gson model of the bid request's user object, carrying only its id.
 */
package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class User {
    @SerializedName("id") var userId: String? = null
}
