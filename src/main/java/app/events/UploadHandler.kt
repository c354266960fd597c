/*
 * Each message carries a BasePayload as obj, which is turned into JSON bytes before it is queued.
 */
package app.events

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.analytics.BasePayload
import io.vallavik.sdk.Vallavik
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

/**
 * Serializes the payloads that VallavikDispatcher posts and adds them to its queue, on the
 * dispatcher's own thread. performFlush uploads them.
 */
class UploadHandler(looper: Looper, private val dispatcher: VallavikDispatcher) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        // Only VallavikDispatcher.VALLAVIK is handled; any other what code throws AssertionError
        // on the looper thread.
        when (msg.what) {
            VallavikDispatcher.VALLAVIK -> performEnqueue(msg.obj as BasePayload)
            else -> throw AssertionError("Unknown dispatcher message ${msg.what}")
        }
    }

    /**
     * Writes the payload through cartographer into memory; toJson flushes the writer, so the byte
     * array is complete. A failed write is logged and the payload is dropped, not retried.
     */
    private fun performEnqueue(payload: BasePayload) {
        try {
            val stream = ByteArrayOutputStream()
            dispatcher.cartographer.toJson(payload, OutputStreamWriter(stream))
            dispatcher.payloadQueue.add(stream.toByteArray())
        } catch (e: IOException) {
            Vallavik.error(e, "Could not add payload $payload to queue")
        }
    }
}
