/*
 * An in-process PayloadQueue whose contents are lost with the process; each access locks the list.
 */
package app.queue

import java.io.ByteArrayInputStream
import java.util.LinkedList

class MemoryPayloadQueue : PayloadQueue() {

    private val queue = LinkedList<ByteArray>()

    override fun size() = synchronized(queue) { queue.size }

    override fun add(data: ByteArray) {
        synchronized(queue) { queue.add(data) }
    }

    override fun remove(n: Int) {
        synchronized(queue) { repeat(minOf(n, queue.size)) { queue.removeFirst() } }
    }

    override fun forEach(listener: PayloadQueueListener) {
        // Iterates a copy taken under the lock, so the listener runs unlocked and concurrent adds
        // go unseen.
        for (data in synchronized(queue) { queue.toList() }) {
            if (!listener.writeElement(ByteArrayInputStream(data), data.size)) return
        }
    }
}
