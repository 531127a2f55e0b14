package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class ToneWindowTest {
    @Test fun frameFromToMeetsToneFromUntil() {
        // Tone [100, 200); frames cover (from, to].
        assertTrue(ToneWindow.overlaps(80, 100, 100, 200))   // ends as the tone starts
        assertFalse(ToneWindow.overlaps(79, 99, 100, 200))
        assertTrue(ToneWindow.overlaps(199, 219, 100, 200))
        assertFalse(ToneWindow.overlaps(200, 220, 100, 200)) // starts as the tone ends
        assertTrue(ToneWindow.overlaps(0, 1_000, 100, 200))
        // Empty window before any tone.
        assertFalse(ToneWindow.overlaps(-20, 0, 0, 0))
        assertFalse(ToneWindow.overlaps(0, 1_000, 300, 300))
    }
}
