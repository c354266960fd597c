package app.queue

import java.io.InputStream

/**
 * A FIFO queue of serialized payloads.
 */
abstract class PayloadQueue {

    interface PayloadQueueListener {
        /** Reads one element; returning false stops the iteration before the next element. */
        fun writeElement(inputStream: InputStream, len: Int): Boolean
    }

    abstract fun size(): Int

    abstract fun add(data: ByteArray)

    /** Removes the n eldest elements. */
    abstract fun remove(n: Int)

    abstract fun forEach(listener: PayloadQueueListener)
}
