/*
 * Checks that isSingle accepts single in any case with spaces trimmed, and also V3. It rejects
 * null, empty and other values. officeCutsUs must hold only when all three flags are true, and a
 * null third flag counts as false.
 */
package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class FloorModeTest {
    @Test fun onlySingleOrV3IsSingle() {
        assertEquals(listOf(true, true, true), listOf("single", " SINGLE ", "V3").map(FloorMode::isSingle))
        assertEquals(listOf(false, false, false, false), listOf(null, "", "multi", "v2").map(FloorMode::isSingle))
    }

    @Test fun officeCutsOnlyOurLivePressOnASingleFloor() {
        assertTrue(FloorMode.officeCutsUs(true, true, true))
        assertFalse(FloorMode.officeCutsUs(false, true, true))
        assertFalse(FloorMode.officeCutsUs(true, false, true))
        assertFalse(FloorMode.officeCutsUs(true, true, false))
        assertFalse(FloorMode.officeCutsUs(true, true, null))
    }
}
