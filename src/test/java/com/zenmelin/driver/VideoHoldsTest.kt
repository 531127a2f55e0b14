package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class VideoHoldsTest {
    @Test fun lastReleaseReportsAndCountNeverGoesNegative() {
        val h = VideoHolds()
        assertFalse(h.release()) // unmatched
        assertTrue(h.idle)
        h.acquire(); h.acquire()
        assertFalse(h.idle)
        assertFalse(h.release())
        assertTrue(h.release())
        assertTrue(h.idle)
        // The unmatched release above did not leave a debt behind.
        h.acquire()
        assertTrue(h.release())
    }
}
