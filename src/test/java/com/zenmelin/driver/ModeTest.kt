/*
 * Checks that Mode.parse trims and ignores case, and that null, blank or unknown text all fall
 * back to TAXI.
 */
package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class ModeTest {
    @Test fun parseTrimsIgnoresCaseAndFallsBackToTaxi() {
        assertEquals(Mode.JOBS, Mode.parse(" jobs "))
        assertEquals(Mode.TRACKING, Mode.parse("Tracking"))
        assertEquals(listOf(Mode.TAXI, Mode.TAXI, Mode.TAXI), listOf(null, "  ", "delivery").map(Mode::parse))
    }
}
