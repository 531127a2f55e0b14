/*
 * Pins the thresholds of RxGap.decide, a pure function from receive state to one action. Before
 * any frame it closes once more than 3000 ms have passed since start. After a frame it closes once
 * more than 7000 ms have passed without one. While playing with an empty queue it rebuffers past
 * 500 ms; every bound is strict.
 */
package com.zenmelin.driver

import com.zenmelin.driver.RxGap.Action
import org.junit.Assert.*
import org.junit.Test

class RxGapTest {
    @Test fun waitsStrictlyThreeSecondsForTheFirstFrame() {
        // Before any frame only the time since start counts.
        assertEquals(Action.NONE, RxGap.decide(false, 3_000, 99_999, true, 0))
        assertEquals(Action.CLOSE_NO_FIRST, RxGap.decide(false, 3_001, 0, true, 0))
    }

    @Test fun safetyCloseWinsOverRebuffer() {
        assertEquals(Action.REBUFFER, RxGap.decide(true, 0, 7_000, true, 0))
        assertEquals(Action.CLOSE_SAFETY, RxGap.decide(true, 0, 7_001, true, 0))
        assertEquals(Action.CLOSE_SAFETY, RxGap.decide(true, 0, 7_001, false, 5))
    }

    @Test fun rebuffersOnlyWhilePlayingAnEmptyQueueAfterHalfASecond() {
        assertEquals(Action.NONE, RxGap.decide(true, 0, 500, true, 0))
        assertEquals(Action.REBUFFER, RxGap.decide(true, 0, 501, true, 0))
        assertEquals(Action.NONE, RxGap.decide(true, 0, 501, true, 1))
        assertEquals(Action.NONE, RxGap.decide(true, 0, 501, false, 0))
    }
}
