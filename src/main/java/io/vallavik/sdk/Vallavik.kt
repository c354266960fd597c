/*
 * Acts as a Context-bound singleton that sets up an analytics client and an ad-network container,
 * then forwards track, identify, screen and flush calls to that client. setup gets the shared
 * instance, stores the environment and builds the analytics client on the first call; on a repeat
 * call it tries to add the external IP to the analytics context instead. It then runs
 * initAdNetwork, which requests a container and points the shared BatchDispatcher at the
 * container's write key and batch endpoint. The analytics client must exist before initAdNetwork
 * or any forwarding call, otherwise getAnalytics throws IllegalStateException.
 */
package io.vallavik.sdk

import android.content.Context
import analytics.AnalyticsClient
import analytics.BatchDispatcher
import analytics.PackageUtils
import analytics.SdkConfig
import app.events.VallavikDispatcher
import app.serial.Logger
import app.serial.SingletonHolder
import androidx.annotation.Keep
import io.vallavik.sdk.adnetwork.models.container.Container
import io.vallavik.sdk.adnetwork.models.container.Inventory
import io.vallavik.sdk.analytics.Options
import io.vallavik.sdk.analytics.Traits
import io.vallavik.sdk.internal.Configuration
import io.vallavik.sdk.internal.Properties
import app.queue.DiskPayloadQueue
import app.queue.MemoryPayloadQueue
import ad.network.AdNetworkClient
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

@Keep
class Vallavik(private val context: Context) {

    /**
     * Stays null until initAnalytics runs; every forwarding method goes through getAnalytics and
     * throws while it is null.
     */
    private var analytics: AnalyticsClient? = null
    /**
     * Assigned at the start of initAdNetwork, before the container request; its container is set
     * only when the request succeeds with data.
     */
    private var adNetwork: SdkConfig? = null

    init {
        // require throws IllegalArgumentException when the permission is missing, so no instance
        // is built.
        require(PackageUtils.hasInternetPermission(context = context)) { "INTERNET permission is required." }
    }

    private fun getAnalytics(): AnalyticsClient {
        if (!isAnalyticsInitialized()) throw IllegalStateException("VallavikUniversalSDK hasn't initialized yet")
        return analytics!!
    }

    private fun isAnalyticsInitialized(): Boolean {
        return analytics != null
    }

    /**
     * setup assigns this before calling initAdNetwork, which reads it at once; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var environment: Configuration.Environment

    private suspend fun initAdNetwork(writeKey: String): VallavikSetupResult<List<Inventory>> {
        adNetwork = SdkConfig(
            context = context,
            writeKey = writeKey,
            endpoint = environment
        )

        // Read before the request, so a missing analytics client makes the method throw before any
        // container call is made.
        val analyticsContext = getAnalytics().analyticsContext
        // initContainer hands back its response directly, so each branch below resumes the
        // continuation exactly once before the block returns.
        val result = suspendCancellableCoroutine<VallavikSetupResult<Container>> { continuation ->
            val response = AdNetworkClient.factory.getInstance(context = adNetwork!!.context).initContainer(
                containerId = adNetwork!!.writeKey,
                endpoint = adNetwork!!.endpoint.initContainerEndpoint,
            )

            if (response.isSuccess) {
                response.data?.let { container ->
                    adNetwork?.container = container
                    container.assignContainerId(adNetwork!!.writeKey)
                    // The auction reads the anonymous id from the traits kept under the container's
                    // tag, which differs from the analytics write key when the ad network has its own.
                    getAnalytics().traitsCache.get()?.let { Traits.Cache(context, container.tag!!).set(it) }

                    val settingsStore = adNetwork!!.settingsStore
                    // Copies the container's capping into the settings store so later ad decisions
                    // can read it.
                    settingsStore.capping = container.capping

                    // The dispatcher is shared, so a later setup overwrites the write key,
                    // endpoint and context set here.
                    val batchDispatcher = BatchDispatcher.getInstance(context = context)
                    val containerWriteKey: String = adNetwork!!.writeKey
                    val batchEndpoint: String = adNetwork!!.endpoint.batchEndpoint
                    batchDispatcher.writeKey = containerWriteKey
                    batchDispatcher.endpoint = batchEndpoint
                    batchDispatcher.analyticsContext = analyticsContext

                    // Falls back to an in-memory queue when the disk queue can't be opened
                    batchDispatcher.payloadQueue = try {
                        val dir = batchDispatcher.context.getDir("vallavik-disk-queue", Context.MODE_PRIVATE)
                        // For write key "abc" the queue file is named "abc-adnetwork" inside the
                        // app-private "vallavik-disk-queue" directory.
                        val queueFile = BatchDispatcher.openQueueFile(dir, "$containerWriteKey-adnetwork")
                        DiskPayloadQueue(queueFile)
                    } catch (ignored: IOException) {
                        MemoryPayloadQueue()
                    }

                    // The handler can only be built after start, since it needs the thread's
                    // looper; on a repeat setup the thread is alive and the existing handler is
                    // kept.
                    if (!batchDispatcher.thread.isAlive) {
                        batchDispatcher.thread.start()
                        batchDispatcher.handler = BatchDispatcher.DispatchHandler(
                            looper = batchDispatcher.thread.looper,
                            batchController = batchDispatcher,
                        )
                    }

                    continuation.resume(VallavikSetupResult.Success(container))
                } ?: continuation.resume(VallavikSetupResult.Error("Init Container without response data"))
            } else {
                // When the response carries no error, the message ends in "null".
                continuation.resume(
                    VallavikSetupResult.Error(
                        "Couldn't init container. Error: ${response.error?.message}"
                    )
                )
            }
        }

        // Reduces the Container result to its inventory list and passes an error message through
        // unchanged.
        return when (result) {
            is VallavikSetupResult.Success -> VallavikSetupResult.Success(result.data.inventories)
            is VallavikSetupResult.Error -> VallavikSetupResult.Error(result.error)
        }
    }

    fun getAdNetworkInventories(): List<Inventory> {
        // Returns an empty list before a container has loaded or after its request failed.
        return adNetwork?.container?.inventories
            ?: emptyList()
    }

    fun track(
        event: String,
        properties: Properties? = null,
        options: Options? = null,
    ) {
        getAnalytics().track(event, properties, options)
    }

    fun identify(
        userId: String,
        traits: Traits? = null,
        options: Options? = null
    ) {
        getAnalytics().identify(userId, traits, options)
    }

    fun screen(
        name: String,
        properties: Properties?,
    ) {
        getAnalytics().screen(name = name, properties = properties)
    }

    fun performFlush() {
        val analytics = getAnalytics()

        // The "vallavik.io" upload runs inside the loop, so it repeats once for each factory, each
        // time after that factory is flushed.
        for (integration in analytics.factories) {
            integration.flush()

            val vallavikDispatcher: VallavikDispatcher? =
                analytics.integrationHandles["vallavik.io"] as? VallavikDispatcher
            vallavikDispatcher?.uploadPayloads()
        }
    }

    /**
     * Replaces any existing client; setup calls this only while analytics is still null.
     */
    internal fun initAnalytics(writeKey: String, environment: Configuration.Environment) {
        analytics = AnalyticsClient.Builder(
            context = context,
            endpoint = environment.batchEndpoint,
            writeKey = writeKey
        )
            .build()
    }

    /**
     * The holder builds the single instance from a Context through the constructor reference.
     */
    companion object : SingletonHolder<Vallavik, Context>(::Vallavik) {

        suspend fun setup(
            context: Context,
            configuration: Configuration
        ): VallavikSetupResult<List<Inventory>> {
            val vallavik = with(context)
            vallavik.environment = configuration.environment

            val writeKey = configuration.writeKey
            // An empty write key skips all setup and ends in the IllegalStateException thrown
            // below.
            if (writeKey.isNotEmpty()) {
                if (!vallavik.isAnalyticsInitialized()) {
                    vallavik.initAnalytics(
                        writeKey = writeKey,
                        environment = configuration.environment,
                    )
                } else {
                    val analyticsClient = vallavik.getAnalytics()
                    val response = AdNetworkClient.factory.getInstance(
                        context = analyticsClient.context
                    ).getExternalIp()
                    if (response.isSuccess && response.data != null) {
                        response.data!!.lineSequence()
                            .find { it.startsWith("ip=") }
                            ?.split("=")
                            ?.get(1)?.let {
                                analyticsClient.analyticsContext.putValue("ip", it)
                            }
                    }
                }

                // A separate ad-network key, when given, replaces the analytics key only for the
                // container request and the dispatcher settings.
                return vallavik.initAdNetwork(
                    writeKey = configuration.writeKeyForAdNetwork ?: writeKey,
                )
            } else {
                throw IllegalStateException("Couldn't start VallavikSDK without writeKey.")
            }
        }

        /**
         * Every companion call goes through here, so all of them share one instance.
         */
        fun with(context: Context): Vallavik {
            return this.getInstance(context = context)
        }

        fun track(
            context: Context,
            event: String,
            properties: Properties? = null,
            options: Options? = null,
        ) {
            with(context).track(event, properties, options)
        }

        fun identify(
            context: Context,
            userId: String,
            traits: Traits? = null,
            options: Options? = null,
        ) {
            with(context).identify(userId, traits, options)
        }

        fun screen(
            context: Context,
            name: String,
            properties: Properties? = null
        ) {
            with(context).screen(name = name, properties = properties)
        }

        fun performFlush(context: Context) {
            with(context).performFlush()
        }

        internal fun debug(format: String, vararg args: Any) {
            logger.debug(format, args)
        }

        // Also called from the Java WebView client, which sees it under this name.
        @JvmName("info")
        internal fun info(format: String, vararg args: Any) {
            logger.info(format, args)
        }

        internal fun verbose(format: String, vararg args: Any) {
            logger.verbose(format, args)
        }

        internal fun error(error: Throwable, format: String, vararg args: Any) {
            logger.error(error, format, args)
        }
    }

    /**
     * Null until a container request has succeeded.
     */
    internal fun getAdNetworkContainer(): Container? {
        return adNetwork?.container
    }
}

/**
 * Shared by the companion's debug, info, verbose and error helpers.
 */
private val logger = Logger()
