/*
 * Checks OfficeTalkers: the newest add supplies the shown name, and re-adding an existing id makes
 * it newest again. Each entry expires twenty seconds after its latest add, and nextExpiry gives
 * the earliest such deadline.
 */
package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class OfficeTalkersTest {
    @Test fun newestArrivalIsShownAndRemovalLeavesOthers() {
        val t = OfficeTalkers()
        assertNull(t.currentName())
        t.add("u1", "Ann", 1_000)
        t.add("u2", "Bob", 1_000)
        assertEquals("Bob", t.currentName()) // equal timestamps: arrival order decides
        t.add("u1", "Ann", 1_000)
        assertEquals("Ann", t.currentName())
        t.remove("u1")
        assertEquals("Bob", t.currentName())
        assertFalse(t.isEmpty)
        t.clear()
        assertTrue(t.isEmpty)
    }

    @Test fun expiresAtTtlCountedFromLastAdd() {
        val t = OfficeTalkers()
        assertNull(t.nextExpiry())
        t.add("u1", "Ann", 1_000)
        t.add("u2", "Bob", 5_000)
        assertEquals(21_000L, t.nextExpiry())
        t.expire(20_999)
        assertEquals(21_000L, t.nextExpiry()) // u1 still held
        // Expiry is inclusive: an entry added at 1,000 is removed at exactly 21,000.
        t.expire(21_000)
        assertEquals("Bob", t.currentName())
        assertEquals(25_000L, t.nextExpiry())
        // A refresh moves the expiry.
        t.add("u2", "Bob", 10_000)
        t.expire(29_999)
        assertFalse(t.isEmpty)
        t.expire(30_000)
        assertTrue(t.isEmpty)
    }
}
