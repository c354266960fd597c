/*
 * Fills a configuration builder with the production environment and the two write keys given at
 * construction, so an instance can be passed as a builder function.
 */
package app.config

import io.vallavik.sdk.internal.Configuration

class ConfigBuilderLambda(private val writeKey: String, private val adNetworkWriteKey: String?) :
    (Configuration.Builder) -> Unit {
    override fun invoke(builder: Configuration.Builder) {
        builder.setEnvironment(Configuration.Environment.PRODUCTION)
        builder.setWriteKey(writeKey)
        builder.setWriteKeyForAdNetwork(adNetworkWriteKey)
    }

}
