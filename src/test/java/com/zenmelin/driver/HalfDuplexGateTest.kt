/*
 * Checks that a single-floor press is refused while audio plays or until 300 ms after the last
 * played time, is never refused on multi-floor, and is allowed again after reset.
 */
package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class HalfDuplexGateTest {
    @Test fun refusesWhilePlayingAndForThePlayoutTail() {
        val g = HalfDuplexGate()
        assertFalse(g.refuses(true, false, 0)) // nothing played yet
        assertTrue(g.refuses(true, true, 0))
        g.onPlayed(1_000)
        assertTrue(g.refuses(true, false, 1_299))
        assertFalse(g.refuses(true, false, 1_300))
        // Multi-floor sessions talk over others.
        assertFalse(g.refuses(false, true, 1_000))
        g.reset()
        assertFalse(g.refuses(true, false, 1_000))
    }
}
