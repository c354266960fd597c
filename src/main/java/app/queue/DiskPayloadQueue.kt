/*
 * A PayloadQueue kept in a tape QueueFile on disk, so payloads outlive the process.
 */
package app.queue

import com.squareup.tape.QueueFile

class DiskPayloadQueue(private val queueFile: QueueFile) : PayloadQueue() {

    override fun size() = queueFile.size()

    override fun add(data: ByteArray) = queueFile.add(data)

    override fun remove(n: Int) = repeat(n) { queueFile.remove() }

    /**
     * QueueFile still visits every element; once the listener returns false, the rest are skipped
     * unread.
     */
    override fun forEach(listener: PayloadQueueListener) {
        var reading = true
        queueFile.forEach { inputStream, length ->
            if (reading) reading = listener.writeElement(inputStream, length)
        }
    }
}
