/*
 * Opens HTTPS connections with fixed timeouts and a JSON content type; the companion keeps one
 * instance.
 */
package app.http

import android.content.Context
import android.net.Uri
import app.serial.SingletonHolder
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Opens the SDK's HTTPS connections.
 */
class HttpConnector private constructor(@Suppress("UNUSED_PARAMETER") context: Context) {

    /**
     * getInstance builds the connector from the first context only; setHeaders sets each entry as
     * a request property, replacing any same-named one.
     */
    companion object : SingletonHolder<HttpConnector, Context>(::HttpConnector) {
        fun setHeaders(connection: HttpURLConnection, headers: Map<String, String>) {
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        }
    }

    /**
     * The cast fails with ClassCastException for an http URI, whose connection is not HTTPS.
     */
    fun openConnection(uri: Uri): HttpsURLConnection =
        (URL(uri.toString()).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

    /** A POST of a body of the given length. */
    fun openConnection(uri: Uri, length: Int): HttpsURLConnection = openConnection(uri).apply {
        requestMethod = "POST"
        doOutput = true
        // The body must then be exactly length bytes, or the request fails.
        setFixedLengthStreamingMode(length)
    }

    /** The response body, or the error body for a failed status. */
    fun getInputStream(connection: HttpURLConnection): InputStream =
        if (connection.responseCode >= 400) connection.errorStream ?: ByteArrayInputStream(ByteArray(0)) else connection.inputStream
}
