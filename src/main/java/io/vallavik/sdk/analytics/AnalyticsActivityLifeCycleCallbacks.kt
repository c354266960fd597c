/*
 * Android activity lifecycle hooks that feed the analytics client. The first onActivityCreated of
 * an instance calls trackVersion and then records the current versionName and build in the tag's
 * preferences. Each onActivityStarted records a screen view for that activity, and the other
 * callbacks do nothing.
 */
package io.vallavik.sdk.analytics

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Bundle
import analytics.AnalyticsClient
import analytics.PackageUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks the install or update once per process, on the first activity, and a screen view each
 * time an activity starts.
 */
class AnalyticsActivityLifeCycleCallbacks private constructor(
    private val analytics: AnalyticsClient,
    private val packageInfo: PackageInfo,
) : Application.ActivityLifecycleCallbacks {

    /**
     * Set on the first create, so later activities of this instance skip version tracking;
     * getAndSet makes the check and the set one atomic step.
     */
    private val trackedVersion = AtomicBoolean(false)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!trackedVersion.getAndSet(true)) {
            // This runs before the write below, so it compares against the values saved by an
            // earlier run.
            analytics.trackVersion()
            // Stores what trackVersion compares against on the next start.
            PackageUtils.preferences(analytics.context, analytics.tag).edit()
                .putString("version", packageInfo.versionName)
                .putInt("build", packageInfo.longVersionCode.toInt())
                .apply()
        }
    }

    override fun onActivityStarted(activity: Activity) {
        analytics.trackScreenView(activity)
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * The constructor is private, so instances come only from create.
     */
    companion object {
        fun create(analytics: AnalyticsClient, packageInfo: PackageInfo) =
            AnalyticsActivityLifeCycleCallbacks(analytics, packageInfo)
    }
}
