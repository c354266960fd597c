package app.queue

import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * Writes an upload body of the form {"<name>":[payload,payload,...]}; the payloads are written
 * as they are read from the queue.
 */
class JsonPayloadWriter(val writeKey: String, stream: OutputStream) {

    val bufferedWriter = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8))

    /** True once an element is written, so the next one is preceded by a comma. */
    var needsComma = false

    fun beginObject(name: String) = apply { bufferedWriter.write("{\"$name\":") }

    fun beginArray() = apply { bufferedWriter.write("[") }

    fun endArray() = apply { bufferedWriter.write("]") }

    fun endObject() = apply { bufferedWriter.write("}") }

    fun close() = bufferedWriter.close()
}
