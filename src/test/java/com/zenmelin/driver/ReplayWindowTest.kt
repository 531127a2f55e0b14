/*
 * Checks the counter filter in ReplayWindow. It accepts each positive counter once and accepts
 * late counters only up to 63 below the highest counter seen. A forward jump of 64 or more forgets
 * every earlier mark.
 */
package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class ReplayWindowTest {
    @Test fun acceptsEachCounterOnceAndRefusesNonPositive() {
        val w = ReplayWindow()
        assertFalse(w.accept(0))
        assertFalse(w.accept(-5))
        assertTrue(w.accept(10))
        assertFalse(w.accept(10))
        // Late counters inside the window: once each.
        assertTrue(w.accept(7))
        assertFalse(w.accept(7))
        assertTrue(w.accept(9))
        // Raising highest from 10 to 12 shifts the marks for 7, 9 and 10 down by two, and they are
        // still refused below.
        assertTrue(w.accept(12))
        assertFalse(w.accept(9))
        assertFalse(w.accept(10))
        assertEquals(12L, w.highest)
    }

    @Test fun windowReachesSixtyThreeBack() {
        val w = ReplayWindow()
        assertTrue(w.accept(100))
        assertTrue(w.accept(37))   // offset 63
        // 100 - 36 = 64, one past the farthest offset the window keeps, so 36 is refused although
        // it was never seen.
        assertFalse(w.accept(36))  // offset 64
        assertFalse(w.accept(1))
    }

    @Test fun shiftKeepsSeenBitsAndBigJumpResets() {
        val w = ReplayWindow()
        assertTrue(w.accept(1))
        assertTrue(w.accept(64))   // shift 63: counter 1 is still remembered
        assertFalse(w.accept(1))
        val r = ReplayWindow()
        assertTrue(r.accept(2))
        assertTrue(r.accept(66))   // shift 64: only the new top stays marked
        assertTrue(r.accept(3))
        assertFalse(r.accept(2))   // now 64 back, outside
        assertFalse(r.accept(66))
    }
}
