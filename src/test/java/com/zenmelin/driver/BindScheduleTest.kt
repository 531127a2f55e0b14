package com.zenmelin.driver

import com.zenmelin.driver.BindSchedule.Step
import org.junit.Assert.*
import org.junit.Test

class BindScheduleTest {
    private fun run(s: BindSchedule): Long {
        repeat(10) { assertEquals(500L, (s.next() as Step.Send).delayMs) }
        return (s.next() as Step.Failed).retryInMs
    }

    @Test fun tenQuickSendsThenThirtySecondsThenFiveMinutes() {
        val s = BindSchedule()
        assertEquals(30_000L, run(s))
        assertEquals(300_000L, run(s))
        assertEquals(300_000L, run(s))
    }

    @Test fun boundStartsOver() {
        val s = BindSchedule()
        run(s)
        repeat(4) { s.next() }
        s.bound()
        // A full run again, and the first pause is short again.
        assertEquals(30_000L, run(s))
        assertTrue(s.next() is Step.Send)
    }
}
