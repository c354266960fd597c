/*
 * Runs an HTTPS server that records every request and answers it by path. Each request body is
 * un-gzipped when its Content-Encoding is gzip, stored with its method, host, path, query and
 * headers, and then answered by the handler registered for its path, or with an empty 404. Both
 * maps are concurrent, so tests can add routes and read requests while handler threads are
 * answering, and a later route for a path replaces an earlier one. The companion's resetSingletons
 * and await let tests start from a clean SDK and run the main looper until server-driven work is
 * done.
 */
package io.vallavik.sdk

import ad.network.AdNetworkClient
import ad.network.BidManager
import ad.webview.AdClient
import analytics.BatchDispatcher
import analytics.CappingManager
import android.os.Looper
import app.http.HttpConnector
import app.serial.SingletonHolder
import androidx.startup.AppInitializer
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.robolectric.Shadows.shadowOf
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * An HTTPS server on port 443 of the address the hosts file gives the SDK's hosts, with the test certificate of the SDK's fixed hosts; the JVM
 * reaches it through the hosts file and trust store that the pom's argLine names.
 */
class TestServer : AutoCloseable {
    /**
     * Host is the Host header without any port.
     */
    class Request(val method: String, val host: String, val path: String, val query: String?, val headers: Headers, val body: String)

    /**
     * Handler threads add to this list while the test thread filters it.
     */
    val requests = CopyOnWriteArrayList<Request>()
    private val routes = ConcurrentHashMap<String, (Request) -> Pair<Int, String>>()
    /**
     * Binds port 443 on whatever address the host name resolves to.
     */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("tags.vallavik.io"), 443), 0)

    init {
        /**
         * Turns off connection reuse for the JVM's URL connections.
         */
        System.setProperty("http.keepAlive", "false")
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        /**
         * The keystore path comes from a system property, and its file must be PKCS12.
         */
        FileInputStream(System.getProperty("vallavik.test.keystore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        /**
         * Only server keys are given; null trust managers and a null random source leave the JDK
         * defaults in place.
         */
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val raw = exchange.requestBody.readBytes()
            val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
            val body = String(if (gzip) GZIPInputStream(raw.inputStream()).readBytes() else raw)
            val request = Request(exchange.requestMethod, exchange.requestHeaders.getFirst("Host").substringBefore(':'),
                exchange.requestURI.path, exchange.requestURI.query, exchange.requestHeaders, body)
            requests.add(request)
            // Routes are matched on the path alone, so the query never selects a handler.
            val (code, text) = routes[request.path]?.invoke(request) ?: (404 to "")
            val bytes = text.toByteArray()
            // A length of -1 means no body, so an empty text (such as the 204 no-ad answer) is
            // sent with no content.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        /**
         * A cached pool lets several requests be served at once instead of one by one.
         */
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun route(path: String, handler: (Request) -> Pair<Int, String>) {
        routes[path] = handler
    }

    fun respond(path: String, body: String, code: Int = 200) = route(path) { code to body }

    fun requestsTo(path: String) = requests.filter { it.path == path }

    override fun close() = server.stop(0)

    companion object {
        /** Forgets the SDK's and App Startup's singletons, so each test starts as a new app process would. */
        fun resetSingletons() {
            // Each listed object holds its instance in SingletonHolder's "instance" field; setting
            // it to null makes the next getInstance or with build a new one.
            val field = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
            listOf(Vallavik, BatchDispatcher, CappingManager, HttpConnector, AdNetworkClient.factory, AdClient, BidManager)
                .forEach { field.set(it, null) }
            // Clearing App Startup's static instance lets the provider initialize components
            // again.
            AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        }

        /** Runs the main looper until the condition holds, or fails after the timeout. */
        fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
            // The condition is checked before the timeout, so a condition that already holds
            // returns at once. Each pass idles the main looper so posted callbacks run, then
            // sleeps 20 ms so server threads can progress.
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "Timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
