package io.vallavik.sdk

import androidx.startup.AppInitializer
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VallavikInitializerTest {
    private val app = RuntimeEnvironment.getApplication()

    private val server = TestServer()

    @Before
    fun setUp() = TestServer.resetSingletons()

    @After
    fun tearDown() = server.close()

    @Test
    fun appStartupCreatesVallavikWithAnalytics() {
        app.startSdk(server, "startup-key")

        val appInitializer = AppInitializer.getInstance(app)
        assertTrue(appInitializer.isEagerlyInitialized(VallavikInitializer::class.java))
        val vallavik = appInitializer.initializeComponent(VallavikInitializer::class.java)
        assertSame(Vallavik.with(app), vallavik)
        // Throws when the analytics client is missing.
        vallavik.track("Started")
    }

    @Test
    fun missingWriteKeyThrows() {
        val error = assertThrows(RuntimeException::class.java) { app.startAppStartup() }
        assertTrue(error.cause is IllegalArgumentException)
    }
}
