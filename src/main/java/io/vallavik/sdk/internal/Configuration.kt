/*
 * Holds the write keys and the target environment. It is built either by calling setters on a
 * Builder and then build, or through configure, which passes a fresh Builder to a caller block
 * first. Each environment derives its endpoint URLs from its own prefix plus a fixed subdomain and
 * the base domain.
 */
package io.vallavik.sdk.internal

import androidx.annotation.Keep
import app.config.ConfigBuilderLambda

@Keep
class Configuration private constructor(
    val writeKey: String,
    val writeKeyForAdNetwork: String?,
    val environment: Environment
) {
    @Keep
    enum class Environment(private val prefix: String) {
        TEST("test-"),
        STAGING("staging-"),
        /**
         * The empty prefix leaves production hosts unprefixed.
         */
        PRODUCTION("");

        companion object {
            const val BASE_DOMAIN = "vallavik.io"
            const val AD_NETWORK_SUB_BASE_DOMAIN = "adnetwork-core"

            const val ANALYTICS_SUB_BASE_DOMAIN = "tags"

            const val API_VERSION = "v1"
        }

        private val tagsEndpoint: String get() = "https://$prefix$ANALYTICS_SUB_BASE_DOMAIN.$BASE_DOMAIN"
        val initContainerEndpoint: String get() = "https://$prefix$AD_NETWORK_SUB_BASE_DOMAIN.$BASE_DOMAIN"
        /**
         * For STAGING the host is staging-tags under the base domain, with /v1/b appended as the
         * path.
         */
        val batchEndpoint: String get() = "$tagsEndpoint/$API_VERSION/b"
    }

    @Keep
    class Builder {
        /**
         * Unset fields keep these defaults: PRODUCTION, an empty write key and a null ad-network
         * key. build passes them on unchanged.
         */
        private var environment: Environment = Environment.PRODUCTION
        private var writeKey: String = ""
        private var writeKeyForAdNetwork: String? = null

        fun setEnvironment(environment: Environment) = apply { this.environment = environment }
        fun setWriteKey(value: String) = apply { this.writeKey = value }
        fun setWriteKeyForAdNetwork(value: String?) = apply { this.writeKeyForAdNetwork = value }

        fun build() = Configuration(
            writeKey = writeKey,
            writeKeyForAdNetwork = writeKeyForAdNetwork,
            environment = environment
        )
    }

    companion object {
        // Lets the caller fill a fresh Builder, then builds it.
        inline fun configure(block: ConfigBuilderLambda): Configuration {
            val builder = Builder()
            // The block runs before build, so its setter calls appear in the returned
            // Configuration.
            block.invoke(builder)
            return builder.build()
        }
    }
}
