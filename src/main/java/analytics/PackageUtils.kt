/*
 * Android package helpers: per-tag SharedPreferences, permission checks and the host app's own
 * PackageInfo.
 */
package analytics

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object PackageUtils {

    /** The SDK's own preferences for one tag (the write key). */
    fun preferences(context: Context, tag: String): SharedPreferences =
        context.getSharedPreferences("vallavik-android-$tag", Context.MODE_PRIVATE)

    /**
     * Checks whether this process or its caller holds the permission, and is true only for
     * PERMISSION_GRANTED.
     */
    fun hasPermission(context: Context, permission: String, @Suppress("UNUSED_PARAMETER") flags: Int): Boolean =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun hasInternetPermission(context: Context): Boolean =
        hasPermission(context, Manifest.permission.INTERNET, 0)

    /**
     * Looks up the app's own package with no extra flags; getPackageInfo throws
     * NameNotFoundException for an unknown name.
     */
    fun getPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)
}
