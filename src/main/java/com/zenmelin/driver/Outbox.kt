package com.zenmelin.driver

import java.util.LinkedList

/**
 * Bounded FIFO outbox. When more than [max] items are held it drops the
 * OLDEST items, so the newest item is always kept.
 *
 * [tsOf] extracts a chronological timestamp (any consistent unit) for the
 * out-of-order requeue comparison.
 */
class Outbox<T>(private val max: Int, private val tsOf: (T) -> Long) {
    private val items = LinkedList<T>()

    val size: Int get() = items.size
    val isEmpty: Boolean get() = items.isEmpty()

    /** A newly obtained (freshest) item: append at the tail, evict the oldest if full. */
    fun addFresh(payload: T) {
        items.addLast(payload)
        trim()
    }

    /**
     * Re-insert a payload that was polled but failed mid-send, keeping the outbox
     * chronological: insert before the FIRST item with a strictly greater timestamp
     * (i.e. after everything older or EQUAL). Equality appends after, not
     * before, so an equal-timestamp batch re-queues in its original order.
     */
    fun requeue(payload: T) {
        val ts = tsOf(payload)
        val it = items.listIterator()
        while (it.hasNext()) {
            // Given timestamps [1,2,2,3], requeueing a payload with timestamp 2 gives [1,2,2,2,3].
            if (tsOf(it.next()) > ts) {
                it.previous()
                it.add(payload)
                // When the outbox is full and the payload lands at the head, this trim evicts the
                // payload itself.
                trim()
                return
            }
        }
        items.addLast(payload) // nothing newer → newest, at the tail
        trim()
    }

    /**
     * Returns null when the outbox is empty.
     */
    fun pollOldest(): T? = items.pollFirst()

    /** Chronological (oldest-first) copy, for persisting the queue to disk. */
    fun snapshot(): List<T> = items.toList()

    /** Drop from the head until within capacity (the oldest go first). */
    private fun trim() {
        // A max of 0 or less empties the outbox.
        while (items.size > max) items.pollFirst()
    }
}
