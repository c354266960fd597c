package analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.analytics.BasePayload
import app.analytics.IdentifyPayload
import app.analytics.PayloadVisitor
import app.analytics.ScreenPayload
import app.analytics.TrackPayload
import app.events.VallavikDispatcher
import app.events.AdvertisingIdCollector
import app.events.DeviceInfoCollector
import app.events.Listener
import app.events.Operation
import app.events.ProjectSettings
import app.serial.NanoDate
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.analytics.AnalyticsActivityLifeCycleCallbacks
import io.vallavik.sdk.analytics.Options
import io.vallavik.sdk.analytics.Traits
import io.vallavik.sdk.internal.Properties
import io.vallavik.sdk.internal.ValueMap
import java.util.Collections
import java.util.Date
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The entry point into the Analytics for Android SDK.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
class AnalyticsClient(
    /**
     * Application context
     */
    internal val context: Context,
    /**
     * Unique identifier for the specific Vallavik workspace to associate data with.
     */
    internal val writeKey: String,
    /**
     * Custom Vallavik destination endpoint
     */
    internal val endpoint: String,
    /**
     * Tag for vallavik client
     */
    internal val tag: String,
    /**
     * List of integration factories to provide.
     */
    internal val factories: List<PayloadVisitor.Integration>,
    /**
     * Global analytics context that is attached to every payload.
     */
    internal val analyticsContext: DeviceInfoCollector,
    /**
     * if `true` then [NanoDate] will be used as timestamps
     */
    private val useEpochTime: Boolean,
    /**
     * The defaultOptions that will be used when [AnalyticsClient.track] is called without
     * an [Options] parameter.
     *
     * @see AnalyticsClient.track
     */
    private val defaultOptions: Options,
    /**
     * The method for middleware
     */
    private val sourceMiddleware: List<Listener>,
    /**
     * Destination middlewares
     */
    internal val destinationMiddleware: Map<String, List<Listener>>,
    /**
     * Retrieve the user traits in memory
     */
    internal val traitsCache: Traits.Cache
) {

    private val settings: ProjectSettings

    internal val cartographer: Cartographer = Cartographer.DEFAULT

    /**
     * LinkedHashMap keeps insertion order, so performOperation visits integrations in the order
     * they were created.
     */
    internal val integrationHandles = LinkedHashMap<String, VallavikDispatcher>()
    internal val integrationEnabled = LinkedHashMap<String, Boolean>()

    /**
     * Settings must exist before initIntegrations reads them. Lifecycle callbacks are registered
     * only when the application context is an Application.
     */
    init {
        settings = createSettings()
        initIntegrations(settings)
        val callbacks = AnalyticsActivityLifeCycleCallbacks.create(this, PackageUtils.getPackageInfo(context))
        val applicationContext = context.applicationContext
        if (applicationContext is Application) {
            applicationContext.registerActivityLifecycleCallbacks(callbacks)
        }
    }

    /** Track the screen views in your app and what your users are seeing. */
    fun screen(name: String?, properties: Properties? = null, options: Options? = null) {
        var properties = properties
        require(!name.isNullOrEmpty()) { "either category or name must be provided." }
        // With epoch time every screen timestamp is NanoDate(0) rather than the current time.
        val date = if (useEpochTime) NanoDate(0) else Date()
        if (properties == null) properties = Properties()

        val builder = ScreenPayload.ScreenPayloadBuilder()
        builder.timestamp = date
        builder.name = name
        builder.category = null
        builder.properties = properties as Map<String?, Any?>?

        dispatch(builder, options)

    }

    /**
     * Whenever a user triggers an event, you'll want to track it.
     *
     * @see AnalyticsClient.track
     */
    fun track(event: String, properties: Properties?, options: Options?) {
        require(event.isNotEmpty()) { "event must not be empty." }
        val properties = properties ?: Properties()
        val date = if (useEpochTime) NanoDate(0) else Date()
        //require properties to be unmodifiable.
        val builder = TrackPayload.TrackPayloadBuilder()
        builder.timestamp = date
        builder.event = event
        // Copying first means later changes to the caller's Properties don't reach the payload,
        // and the wrapper blocks changes through the payload.
        builder.properties = Collections.unmodifiableMap(LinkedHashMap<String?, Any?>(properties))
        dispatch(builder, options)
    }

    /**
     * Identifies the user. The user id and traits are kept in the traits cache and the global
     * context, so later payloads carry them; the payload carries the call's own traits.
     */
    fun identify(userId: String?, newTraits: Traits?, options: Options?) {
        val traits = traitsCache.get() ?: Traits()
        if (!userId.isNullOrEmpty()) traits.putValue("userId", userId)
        if (newTraits != null) traits.putAll(newTraits)
        traitsCache.set(traits)
        analyticsContext["traits"] = traits
        val builder = IdentifyPayload.Builder()
        builder.userId = userId
        builder.traits = newTraits
        dispatch(builder, options)
    }

    /** Runs the operation on every registered integration and logs how long each run took. */
    fun performOperation(operation: Operation) {
        // Each handle gets its key and the shared settings. The elapsed time is logged in
        // nanoseconds per integration.
        for ((key, integration) in integrationHandles) {
            val start = System.nanoTime()
            operation.run(key, integration, settings)
            val end = System.nanoTime()
            Vallavik.debug("Ran $key on integration $key in ${end - start} ns.")
        }
    }

    /**
     * Settings are built locally from the write key rather than fetched, and stamped with the
     * creation time in milliseconds.
     */
    private fun createSettings(): ProjectSettings {
        // build the settings for the write key locally

        val jsonString = "{integrations={VallaVik={apiKey=$writeKey}}, plan={track={__default={enabled=true, integrations={}}}, identify={__default={enabled=true}}, group={__default={enabled=true}}}, edgeFunction={}}"

        val settings = cartographer.parse(jsonString) as MutableMap<String, Any?>

        settings.put("timestamp", System.currentTimeMillis())

        return ProjectSettings(settings)
    }

    private fun initIntegrations(settings: ProjectSettings) {
        // The map always has at least the parsed keys plus timestamp.
        if (settings.isEmpty()) throw AssertionError("ProjectSettings is empty!")
        val integrations: ValueMap? = settings.getValueMap("integrations")
        for (factory in factories) {
            // With no integration settings every factory is skipped and integrationHandles stays
            // empty.
            if (integrations == null || integrations.isEmpty()) {
                Vallavik.debug("Integration Settings are empty")
                continue
            }
            factory.flush()
            // Every factory registers under this one key, so a later factory's dispatcher replaces
            // an earlier one.
            val factoryKey = "vallavik.io"
            if (!factoryKey.isEmpty()) {
                val settingsObject: ValueMap? = integrations.getValueMap(factoryKey)
                val integration: VallavikDispatcher = factory.create(this)
                this.integrationHandles.put(factoryKey, integration)
                integrationEnabled.put(factoryKey, false)

            } else {
                throw AssertionError("The factory key is empty")
            }
        }
    }

    /** Dispatch a [BasePayload] to the factories, middleware, etc.  */
    internal fun dispatch(builder: BasePayload.Builder<*, *>, options: Options?) {
        val options = options ?: defaultOptions
        // A fresh map per dispatch keeps analyticsContext unchanged. Options context is added
        // second, so its keys override the global ones.
        val contextObject = DeviceInfoCollector(LinkedHashMap<String, Any?>(analyticsContext.size))
        contextObject.putAll(analyticsContext)
        contextObject.putAll(options.context())
        builder.context = contextObject
        val traits = contextObject.getValueMap("traits", Traits::class.java)
        val anonymousId = traits?.anonymousId()
        builder.anonymousId = anonymousId
        val destinationIntegrations = options.integrations()
        // Integrations named in the options are merged into any map the builder already holds.
        if (builder.integrations == null) builder.integrations = LinkedHashMap<String?, Any?>()
        builder.integrations?.putAll(destinationIntegrations)
        builder.localTime = useEpochTime
        val traitIn = contextObject.getValueMap("traits", Traits::class.java)
        val userId = traitIn?.userId()
        // A user id already set on the builder wins; the traits user id only fills an absent or
        // empty one.
        if (!builder.hasUserId() && !userId.isNullOrEmpty()) {
            builder.userId = userId
        }
        // Only screen and track set a timestamp before this, so other callers get one here,
        // NanoDate(0) under localTime.
        if (builder.timestamp == null) {
            builder.timestamp = if (builder.localTime) NanoDate(0) else Date()
        }
        val payload = builder.build(
            builder.messageId,
            builder.timestamp,
            builder.context,
            builder.integrations,
            builder.userId,
            builder.anonymousId,
            builder.localTime
        )

        Vallavik.verbose("Create payload $payload")
        val callback = PayloadCallback(analytics = this)
        // Every source middleware listener's onReady runs, then the payload is delivered.
        if (sourceMiddleware.isNotEmpty()) {
            sourceMiddleware.forEach { it.onReady() }
        }
        callback.onPayload(payload)
    }

    /**
     * Track the versionName/versionCode of your app.
     */
    internal fun trackVersion() {
        val packageInfo = PackageUtils.getPackageInfo(context)
        val build: Number
        // longVersionCode exists from API 28; older devices report the int versionCode.
        build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode
        }
        val version = packageInfo.versionName
        val traitsCache = PackageUtils.preferences(context, tag)
        val previousVersion = traitsCache.getString("version", "null")
        val previousBuild = traitsCache.getInt("build", -1)
        // A stored build of -1 means nothing was saved yet, so this counts as a fresh install.
        if (previousBuild == -1) {
            val props = Properties()
            props.putValue("version", version)
            props.putValue("build", build)
            track("Application Installed", props, null)
        } else if (build.toInt() != previousBuild) {
            val props = Properties()
            props.putValue("version", version)
            props.putValue("build", build.toString())
            props.putValue("previous_version", previousVersion!!)
            props.putValue("previous_build", previousBuild.toString())
            track("Application Updated", props, null)
        }
    }

    /** Records the screen views in your app. */
    fun trackScreenView(activity: Activity) {
        val packageManager: PackageManager = activity.packageManager

            try {
                // API 33 added the ComponentInfoFlags overload, and older levels take the int
                // flags.
                val info = if(Build.VERSION.SDK_INT>=33)
                    packageManager.getActivityInfo(activity.componentName,PackageManager.ComponentInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
                else
                    packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)

                val cs = info.loadLabel(packageManager)
                screen(cs.toString())
            } catch (e: PackageManager.NameNotFoundException) {
                throw AssertionError("Activity not found: $e")
            } catch (e: Exception) {
                Vallavik.error(e, "Unable to track screen view for $activity")
            }
    }

    /**
     * Builds the client as Vallavik uses it: tagged with the write key, the Vallavik integration,
     * and a global context of the device, network, app, channel and the cached traits.
     */
    class Builder(private val context: Context, private val endpoint: String, private val writeKey: String) {
        fun build(): AnalyticsClient {
            val application = context.applicationContext as Application
            val traitsCache = Traits.Cache(application, writeKey)
            val traits = traitsCache.get() ?: Traits().apply {
                putValue("anonymousId", UUID.randomUUID().toString())
                traitsCache.set(this)
            }
            val analyticsContext = DeviceInfoCollector(LinkedHashMap()).apply {
                put("traits", traits)
                collectDeviceInfo(false)
                collectNetworkInfo(application)
                collectAppInfo(application)
                collectChannelInfo(application)
            }
            // The advertising id is read off the main thread, and only where Play services is.
            thread {
                try {
                    AdvertisingIdCollector(analyticsContext, application).collect()
                } catch (e: ReflectiveOperationException) {
                    Vallavik.debug("Not collecting advertising ID because: $e")
                }
            }
            return AnalyticsClient(
                application, writeKey, endpoint, writeKey, listOf(VallavikDispatcher.factory),
                analyticsContext, false, Options(), emptyList(), emptyMap(), traitsCache
            )
        }
    }

}
