package io.vallavik.sdk

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** Robolectric answers getActivityInfo only in its int-flags form; this gives it the API 33 form too. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ActivityInfoShadow : ShadowApplicationPackageManager() {
    @Implementation
    fun getActivityInfo(component: ComponentName, flags: PackageManager.ComponentInfoFlags): ActivityInfo =
        super.getActivityInfo(component, flags.value.toInt())
}
