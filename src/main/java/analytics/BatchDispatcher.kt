/*
 * Turns ad events into track payloads, stores them as serialized JSON in a persistent queue on a
 * handler thread, and uploads them in gzip-compressed HTTPS batches. enqueue builds the payload on
 * the caller's thread and posts it to DispatchHandler. The handler makes room in the queue,
 * appends the bytes, and calls uploadPayloads once enough entries are waiting. uploadPayloads
 * streams entries through PayloadWriter into one request, classifies the reply with fetchResult,
 * and removes the written entries only on success. The lateinit fields, including handler and
 * endpoint, must be assigned before any message is handled.
 */
package analytics

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import app.events.DeviceInfoCollector
import app.serial.SingletonHolder
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.adnetwork.models.bid.BidBatchType
import app.analytics.BasePayload
import app.analytics.TrackPayload
import app.http.AdError
import app.http.ErrorType
import app.http.HttpConnector
import app.http.UploadResult
import app.queue.JsonPayloadWriter
import app.queue.PayloadQueue
import com.squareup.tape.QueueFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection

class BatchDispatcher private constructor(internal val context: Context) {

    /**
     * The constructor is private, so instances come only through this holder.
     */
    companion object BatchDispatcherHolder : SingletonHolder<BatchDispatcher, Context>(::BatchDispatcher) {

        /**
         * Upper bound on stored entries: at this size performEnqueue removes one entry before
         * adding the new one.
         */
        private const val MAX_QUEUE_SIZE = 1000
        /**
         * A serialized payload that is empty or longer than this many bytes is rejected instead of
         * queued.
         */
        private const val MAX_PAYLOAD_SIZE = 32000
        /**
         * Queue size at which performEnqueue starts an upload straight away.
         */
        private const val FLUSH_QUEUE_SIZE = 20
        /**
         * Byte budget for one request: with 470000 bytes already written, a 6000-byte entry would
         * reach 476000 and is refused, which ends that batch.
         */
        private const val REQUEST_LENGTH_CAP = 475000

        /**
         * Throws only if the directory is still absent after mkdir fails. If the queue file cannot
         * be opened, it is deleted and created afresh, which discards its contents.
         */
        fun openQueueFile(location: File, name: String): QueueFile {

            if (!location.exists() && !location.mkdir()) {
                if (!location.isDirectory) {
                    throw IOException("Could not create directory at $location")
                }
            }
            val file = File(location, name)
            try {
                return QueueFile(file)
            } catch (e: IOException) {
                if (!file.delete()) {
                    throw IOException("Could not create queue file $name in $location")
                }

                return QueueFile(file)
            }

        }
    }

    /**
     * Reading these before they are assigned throws UninitializedPropertyAccessException.
     */
    lateinit var writeKey: String
    lateinit var analyticsContext: DeviceInfoCollector
    lateinit var payloadQueue: PayloadQueue

    val thread: HandlerThread = HandlerThread("Vallavik-BatchDispatcher", Process.THREAD_PRIORITY_BACKGROUND)
    lateinit var handler: DispatchHandler
    /**
     * Guards the check-and-remove that keeps the queue within MAX_QUEUE_SIZE.
     */
    private val lock = Any()
    private val serializer: Cartographer = Cartographer.DEFAULT

    lateinit var endpoint: String

    private val client: HttpConnector = HttpConnector.getInstance(context)


    /**
     * Runs on the caller's thread, so a failure in serializer.parse surfaces to the caller. Each
     * payload gets a fresh random UUID as its messageId.
     */
    fun enqueue(type: BidBatchType, anonymousId: String?, adData: String) {

        val trackPayload = TrackPayload.TrackPayloadBuilder().also {
            it.anonymousId = anonymousId
            val messageId = UUID.randomUUID().toString()
            it.messageId = messageId
            it.context =analyticsContext
            it.event = type.eventName()
            it.adData = serializer.parse(adData)
        }.build()

            handler.sendMessage(
                    handler.obtainMessage(DispatchHandler.PERFORM_ENQUEUE_HANDER, trackPayload))

    }


    /**
     * Sends one batch per call and recurses while entries remain. For example, if 25 entries are
     * queued and the cap is reached after 18, those 18 are removed and a second call sends the
     * other 7.
     */
    private fun uploadPayloads() {

        var connection: HttpsURLConnection? = null


        try {
            val url = UriUtils.toUri(endpoint)

            connection = client.openConnection(url).also {
                // Chunked mode with length 0 uses the default chunk size, because the body length
                // is not known before streaming.
                it.setRequestProperty("Authorization", writeKey + "@android")
                it.setRequestProperty("Content-Encoding", "gzip")
                it.setChunkedStreamingMode(0)
                it.doOutput = true
            }

            connection.connect()

            // Everything written to the connection is gzip-compressed to match the
            // Content-Encoding header.
            val outputStream = GZIPOutputStream(connection.outputStream)
            val jsonPayloadWriter = JsonPayloadWriter(writeKey, outputStream).beginObject("adNetwork").beginArray()

            val payloadWriter = PayloadWriter(jsonPayloadWriter)
            // PayloadWriter counts the entries it actually writes, so only those are removed
            // later.
            payloadQueue.forEach(payloadWriter)

            // The writer must be closed to finish the gzip stream before the response code is
            // read.
            jsonPayloadWriter.endArray().endObject().close()

            val elementCount = payloadWriter.elementCount

            val responseCode: Int = connection.responseCode


            val uploadResult: UploadResult<String> = fetchResult(connection, responseCode)

            if (uploadResult.isSuccess) {
                // Only success removes entries, so a failed batch stays queued and is resent by a
                // later upload.
                payloadQueue.remove(elementCount)

                if (payloadQueue.size() > 0) {
                    uploadPayloads()
                }

            }else if (uploadResult.isNetworkError) {
                // The failure branches only log and return, leaving the queue unchanged.
                Vallavik.debug("Error while uploading payloads.")
                return
            }else if (uploadResult.isServerError){
                Vallavik.debug("Server is temporarily unavailable.")
                return
            }else if (uploadResult.isInternalError) {
                Vallavik.debug(uploadResult.error!!.errorString)
                return
            }


        }  catch (error: IOException) {
            // Connection or stream failures are logged here, and the queue is again left
            // untouched.
            Vallavik.debug("Error while uploading payloads. $error")
        } finally {
            connection?.disconnect()
        }

    }

    /**
     * Reads the body first, then maps the code: 400 becomes an internal error built from the body,
     * while 500 and 204 become server errors. Any other code, 200 included, is handed to
     * ApiResultFactory.parse. An IOException maps to a network error and any other exception to an
     * internal error.
     */
    private fun fetchResult(connection: HttpsURLConnection, responseCode: Int): UploadResult<String> {
        try {
            val serviceResponse: String =
                    InputStreamReader(client.getInputStream(connection)).readText()

            val adError: AdError
            val errorType: ErrorType

            when (responseCode) {
                HttpURLConnection.HTTP_BAD_REQUEST -> {
                    errorType = ErrorType.INTERNAL_ERROR
                    adError = AdError.ErrorFactory.fromResponse(responseCode, serviceResponse)
                }
                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    errorType = ErrorType.SERVER_ERROR
                    adError = AdError(responseCode, "Server Internal Error", AdError.ErrorType.NOT_DEFINED)
                }
                HttpURLConnection.HTTP_NO_CONTENT -> {
                    errorType = ErrorType.SERVER_ERROR
                    adError = AdError(responseCode, "No Content", AdError.ErrorType.NOT_DEFINED)
                }
                else -> {
                    return UploadResult.ApiResultFactory.parse<String>(serviceResponse)
                }
            }

            return UploadResult.ApiResultFactory.failure(errorType, adError)

        } catch (e: Exception) {
            Vallavik.error(e,"getServiceResponse error")
            return if (e is IOException) {
                UploadResult.ApiResultFactory.failure(ErrorType.NETWORK_ERROR, AdError(e))
            } else {
                UploadResult.ApiResultFactory.failure(ErrorType.INTERNAL_ERROR, AdError(-1, "Internal Server Error", AdError.ErrorType.NOT_DEFINED))
            }
        }

    }




     /**
      * Checks each entry against the batch byte budget before writing it, and leaves the stream
      * untouched for an entry that does not fit.
      */
     internal class PayloadWriter(private val writer: JsonPayloadWriter) : PayloadQueue.PayloadQueueListener{

        private var byteCount : Int = 0
        var elementCount : Int = 0

        override fun writeElement(inputStream: InputStream, len: Int): Boolean {
            val newByteCount : Int = byteCount + len
            if (newByteCount > REQUEST_LENGTH_CAP) {
                return false
            }

            byteCount = newByteCount

            // Reads exactly len bytes of the entry and trims surrounding whitespace. The writer's
            // shared needsComma flag places commas between entries but not before the first.
            val bytes = ByteArray(len)
            inputStream.read(bytes, 0, len)
            val payloadJson = String(bytes, Charsets.UTF_8).trim()
            if (writer.needsComma) {
                writer.bufferedWriter.write(",")
            } else {
                writer.needsComma = true
            }
            writer.bufferedWriter.write(payloadJson)
            elementCount += 1
            return true
        }
    }


    /**
     * Handles messages one at a time on its looper, so enqueueing and uploading never overlap on
     * this handler.
     */
    class DispatchHandler(looper: Looper, private val batchController: BatchDispatcher) : Handler(looper) {

        /**
         * Any message code other than the two constants below raises AssertionError.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                PERFORM_ENQUEUE_HANDER -> performEnqueue(msg)
                PERFORM_UPLOAD_HANDER -> performUpload()
                else -> throw AssertionError("Unknown dispatcher message ${msg.what}")
            }
        }

        /**
         * The size is checked again under the lock before removing. If that removal throws, the
         * new payload is dropped.
         */
        private fun performEnqueue(msg: Message) {
            val payload: BasePayload = msg.obj as BasePayload
            val payloadQueue : PayloadQueue = batchController.payloadQueue
            if(payloadQueue.size() >= MAX_QUEUE_SIZE) {
                synchronized(batchController.lock) {

                    if (batchController.payloadQueue.size() >= MAX_QUEUE_SIZE) {

                        try {
                            batchController.payloadQueue.remove(1)
                        } catch(e : IOException) {
                            return
                        }

                    }
                }
            }

            try {
                // The userId key is removed before serialization, so it is never stored or
                // uploaded.
                payload.remove("userId")
                val byteArrayOutputStream = ByteArrayOutputStream()
                // write payload to byte buffer
                batchController.serializer.toJson(payload, OutputStreamWriter(byteArrayOutputStream))
                val payloadData = byteArrayOutputStream.toByteArray()
                if (payloadData.isEmpty() || payloadData.size > MAX_PAYLOAD_SIZE) {
                    throw IOException("Could not serialize payload $payload")
                }
                batchController.payloadQueue.add(payloadData)
            } catch (e: IOException) {
                Vallavik.error(e,"performEnqueue error")
                return
            }

            Vallavik.debug("${batchController.payloadQueue.size()} elements in the queue. $FLUSH_QUEUE_SIZE")

            // The upload runs synchronously on this thread, so later enqueue messages wait until
            // it finishes.
            if (batchController.payloadQueue.size() >= FLUSH_QUEUE_SIZE) {
                if (batchController.payloadQueue.size() > 0) {
                    batchController.uploadPayloads()
                }
            }
        }

        /**
         * Triggered by message code 1. An empty queue is skipped without opening a connection.
         */
        private fun performUpload() {
            if (batchController.payloadQueue.size() > 0) {
                batchController.uploadPayloads()
            }
        }


        companion object {
            const val PERFORM_ENQUEUE_HANDER = 2
            const val PERFORM_UPLOAD_HANDER = 1

        }
    }

}
