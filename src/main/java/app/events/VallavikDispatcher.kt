/*
 * Queues analytics payloads on a background handler thread and uploads them from a persistent
 * queue as gzipped JSON batches. The companion factory builds each instance with a file-backed
 * queue, falling back to an in-memory one if the file can't be opened. The visit methods only post
 * messages to UploadHandler. uploadPayloads opens one HTTPS connection per batch and streams
 * queued payloads into it. It removes them from the queue only when the result reports success,
 * repeating until the queue is empty.
 */
package app.events

import android.content.Context
import android.os.HandlerThread
import android.os.Process
import analytics.AnalyticsClient
import analytics.Cartographer
import analytics.UriUtils
import app.analytics.IdentifyPayload
import app.analytics.PayloadVisitor
import app.analytics.ScreenPayload
import app.analytics.TrackPayload
import analytics.BatchDispatcher
import app.http.AdError
import app.http.ErrorType
import app.http.HttpConnector
import app.http.UploadResult
import app.queue.DiskPayloadQueue
import app.queue.JsonPayloadWriter
import app.queue.MemoryPayloadQueue
import app.queue.PayloadQueue
import com.squareup.tape.QueueFile
import io.vallavik.sdk.Vallavik
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection

class VallavikDispatcher internal constructor(val context: Context,
                                          val writeKey: String,
                                          val endpoint: String,
                                          val bundleIntegrations: Map<String, Boolean>,
                                          val payloadQueue: PayloadQueue,
                                          val cartographer: Cartographer) :
        PayloadVisitor<Void>() {

    val lock = Any()
    val connector: HttpConnector

    val handler: UploadHandler

    companion object {
        /**
         * Message what-code that tags every payload posted to the handler.
         */
        internal const val VALLAVIK: Int = 2

        val factory: PayloadVisitor.Integration =
                object : PayloadVisitor.Integration {
                    override fun create(analytics: AnalyticsClient): VallavikDispatcher {
                        var context = analytics.context
                        var writeKey = analytics.writeKey
                        var endpoint = analytics.endpoint
                        var tag = analytics.tag
                        var bundleIntegrations = analytics.integrationEnabled
                        var cartographer = analytics.cartographer

                        var queue: PayloadQueue
                        try {
                            val folder = context.getDir("vallavik-disk-queue", Context.MODE_PRIVATE)
                            // Throws only when the folder is missing, can't be made and isn't a
                            // directory; the IOException is caught below and leads to the memory
                            // queue.
                            if (!folder.exists() && !folder.mkdir() && !folder.isDirectory) {
                                throw IOException("Could not create directory at " + folder)
                            }
                            val queueFile = File(folder, tag)
                            var file: QueueFile
                            try {
                                // A file that fails to open is deleted and reopened once; a failed
                                // delete or a second failure throws to the outer catch.
                                file = QueueFile(queueFile)
                            } catch (e: IOException) {
                                // If there is an error reading the file, delete it and use a new one.
                                if (!queueFile.delete()) {
                                    throw IOException("Could not create queue file " + tag + " in " + folder + ".")
                                }
                                file = QueueFile(queueFile)
                            }
                            queue = DiskPayloadQueue(file)
                        } catch (e: IOException) {
                            Vallavik.error(e, "Could not create disk queue. Falling back to memory queue.")
                            queue = MemoryPayloadQueue()
                        }

                        return VallavikDispatcher(context, writeKey, endpoint, bundleIntegrations, queue, cartographer)
                    }

                    override fun flush() {}
                }
    }

    init {
        val handlerThread = HandlerThread("Vallavik-VallavikDispatcher",
                Process.THREAD_PRIORITY_BACKGROUND)
        this.connector = HttpConnector.getInstance(context)
        // The thread must be started before its looper is read, since HandlerThread gives no
        // looper until it runs.
        handlerThread.start()
        handler = UploadHandler(handlerThread.looper, this)
    }

    /**
     * Hands the payload to the handler thread tagged VALLAVIK, so the calling thread only enqueues
     * a message.
     */
    override fun visitTrack(track: TrackPayload) {
        handler.obtainMessage(VALLAVIK, track).also { handler.sendMessage(it) }
    }

    override fun visitIdentify(identify: IdentifyPayload) {
        handler.obtainMessage(VALLAVIK, identify).also { handler.sendMessage(it) }
    }

    override fun visitScreen(screen: ScreenPayload) {
        handler.obtainMessage(VALLAVIK, screen).also { handler.sendMessage(it) }
    }

    /**
     * Blocking call to take all the events in the payload queue and upload them.
     */
    fun uploadPayloads() {
        // Declared outside the try so the finally block can disconnect it on every exit path,
        // including failures.
        var connection: HttpsURLConnection? = null
        try {
            connection = connector.openConnection(UriUtils.toUri(endpoint))

            connection.setRequestProperty("Authorization", writeKey + "@android")
            connection.setRequestProperty("Content-Encoding", "gzip")
            // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the body
            // is streamed without knowing its length first.
            connection.setChunkedStreamingMode(0)
            connection.doOutput = true
            connection.connect()
            val gzippedOutputStream = GZIPOutputStream(connection.outputStream)
            // The body is an object whose "batch" key holds an array; forEach feeds queue entries
            // through BatchDispatcher.PayloadWriter, whose elementCount is later used as the
            // number of entries to remove.
            val writer = JsonPayloadWriter(writeKey, gzippedOutputStream).beginObject("batch").beginArray()

            val batch = BatchDispatcher.PayloadWriter(writer)
            payloadQueue.forEach(batch)
            // The array and object are closed and the writer shut before the response code is
            // read, so the request body is complete when the response is awaited.
            writer.endArray().endObject().close()
            val responseCode = connection.responseCode
            val result = try {
                val body = InputStreamReader(connector.getInputStream(connection)).readText()
                when {
                    // A 400 body is parsed into the error, while 500 and 204 become server errors.
                    // Any other status code is passed to UploadResult.parse<String>(body) to decide.
                    responseCode == HttpURLConnection.HTTP_BAD_REQUEST -> UploadResult.failure(ErrorType.INTERNAL_ERROR, AdError.fromResponse(responseCode, body))
                    responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR -> UploadResult.failure(ErrorType.SERVER_ERROR, AdError(responseCode, "Server Internal Error"))
                    responseCode == HttpURLConnection.HTTP_NO_CONTENT -> UploadResult.failure(ErrorType.SERVER_ERROR, AdError(responseCode, "No Content"))
                    else -> UploadResult.parse<String>(body)
                }
            } catch (e: Exception) {
                Vallavik.error(e, "getServiceResponse error")
                // An IOException while reading the body counts as a network error; any other
                // exception becomes an internal error with code -1.
                when (e) {
                    is IOException -> UploadResult.failure(ErrorType.NETWORK_ERROR, AdError(e))
                    else -> UploadResult.failure(ErrorType.INTERNAL_ERROR, AdError(-1, "Internal Server Error"))
                }
            }
            when {
                // Only success removes entries, and exactly elementCount of them; on every failure
                // branch the queue is left intact, so the same payloads are sent on a later call.
                // For example, a 500 response logs "Server is temporarily unavailable." and
                // removes nothing.
                result.isSuccess -> {
                    payloadQueue.remove(batch.elementCount)
                    Vallavik.debug("Uploaded " + batch.elementCount.toString() + " payloads - result = " + result.data + ". " + payloadQueue.size() + " remain in the queue.")
                    // check and repeat
                    if (payloadQueue.size() > 0) {
                        // Each call sends what forEach() put into one batch, so this repeats
                        // until the queue reports size zero.
                        uploadPayloads()
                    }
                }
                result.isNetworkError -> Vallavik.debug("Error while uploading payloads.")
                result.isServerError -> Vallavik.debug("Server is temporarily unavailable.")
                result.isInternalError -> Vallavik.debug(result.error!!.message)
            }
        } catch (e: IOException) {
            // IOExceptions from opening, writing or reading the status end the attempt with only a
            // log line, again leaving the queue unchanged.
            Vallavik.debug("Error while uploading payloads. " + e)
        } finally {
            connection?.disconnect()
        }
    }

}
