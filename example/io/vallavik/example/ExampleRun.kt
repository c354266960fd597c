package io.vallavik.example

import android.Manifest
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import io.vallavik.sdk.ActivityInfoShadow
import io.vallavik.sdk.Vallavik
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the SDK in its host as an app's process would (App Startup's provider from the module's
 * manifest, the write key as application meta-data), then runs ExampleActivity against the
 * stand-in server (stubs/server.py) until every listener has answered and the flush is done.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ActivityInfoShadow::class])
class ExampleRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString("io.vallavik.sdk.WRITE_KEY", "example-write-key") }
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "io.vallavik.sdk.androidx-startup")
        idle("the container") { Vallavik.with(app).getAdNetworkInventories().isNotEmpty() }
        println("inventories: " + Vallavik.with(app).getAdNetworkInventories().joinToString { "${it.id} ${it.format}" })

        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        idle("the listeners") { activity.answers.size >= activity.listeners }
        controller.pause().stop()
        idle("the flush") { activity.answers.last() == "performFlush done" }
    }

    private fun idle(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer in time: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
