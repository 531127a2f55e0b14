/*
 * Checks Outbox, a bounded queue ordered by each item's timestamp. addFresh appends and evicts
 * from the head when over capacity. requeue inserts after every item with an equal or earlier
 * timestamp, then trims the oldest.
 */
package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class OutboxTest {
    // Items are "ts:label", so order and identity are both visible.
    private fun box(max: Int, vararg items: String) =
        Outbox<String>(max) { it.substringBefore(':').toLong() }.also { b -> items.forEach(b::addFresh) }

    @Test fun freshItemsEvictTheOldest() {
        val b = box(3, "1:a", "2:b", "3:c", "4:d")
        assertEquals(listOf("2:b", "3:c", "4:d"), b.snapshot())
        assertEquals("2:b", b.pollOldest())
        assertEquals(2, b.size)
    }

    @Test fun requeueKeepsChronologyAfterEqualTimestamps() {
        val b = box(10, "1:a", "2:b", "2:c", "3:d")
        b.requeue("2:x")
        // 2:x lands after both existing 2s, behind 2:c and ahead of 3:d.
        assertEquals(listOf("1:a", "2:b", "2:c", "2:x", "3:d"), b.snapshot())
        b.requeue("0:y")
        b.requeue("9:z")
        assertEquals("0:y", b.snapshot().first())
        assertEquals("9:z", b.snapshot().last())
    }

    @Test fun requeueIntoFullOutboxDropsTheOldest() {
        // Landing at the head of a full outbox evicts the requeued payload itself.
        val b = box(2, "5:a", "6:b")
        b.requeue("1:old")
        assertEquals(listOf("5:a", "6:b"), b.snapshot())
        // 5:x sorts after 5:a, so trimming back to two removes 5:a.
        b.requeue("5:x")
        assertEquals(listOf("5:x", "6:b"), b.snapshot())
    }

    @Test fun emptyAndZeroCapacity() {
        // At capacity zero every add and requeue is dropped at once.
        val b = box(0, "1:a")
        assertTrue(b.isEmpty)
        b.requeue("2:b")
        assertTrue(b.isEmpty)
        assertNull(b.pollOldest())
    }
}
