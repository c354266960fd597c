/*
 * The OpenRTB app object describing the host app.
 */
package io.vallavik.sdk.adnetwork.models.bid

import android.content.Context
import analytics.PackageUtils
import com.google.gson.annotations.SerializedName

class ApplicationInfo private constructor(
    @SerializedName("bundle") val bundle: String,
    @SerializedName("name") val name: String,
    @SerializedName("ver") val version: String?,
) {
    companion object {
        /**
         * Reads the package name, the user-visible label and versionName fresh on each call;
         * versionName may be null, hence the nullable ver.
         */
        fun getInstance(context: Context) = ApplicationInfo(
            context.packageName,
            context.applicationInfo.loadLabel(context.packageManager).toString(),
            PackageUtils.getPackageInfo(context).versionName
        )
    }
}
