package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class EncoderComplexityTest {
    private val slow = 9_000_000L
    private val edge = 8_000_000L // exactly SLOW_MS: not slow

    /** Feeds [n] frames; returns the results that were not null. */
    private fun EncoderComplexity.feed(n: Int, nanos: Long) = (1..n).mapNotNull { onFrame(nanos) }

    @Test fun slowWindowStepsDownOnceAndIsMeasuredAfresh() {
        val e = EncoderComplexity(5)
        assertEquals(emptyList<Int>(), e.feed(49, slow))
        assertEquals(4, e.onFrame(slow))
        // The next decision needs a whole new window.
        assertEquals(emptyList<Int>(), e.feed(49, slow))
        assertEquals(3, e.onFrame(slow))
    }

    @Test fun nothingWhileFastAndNothingBelowTheFloor() {
        val e = EncoderComplexity(5)
        assertEquals(emptyList<Int>(), e.feed(200, edge))
        assertEquals(5, e.level)
        assertEquals(listOf(0), EncoderComplexity(1).feed(150, slow))
        // Out-of-range levels are clamped to Opus's 0..10.
        assertEquals(emptyList<Int>(), EncoderComplexity(-3).feed(100, 50_000_000L))
        assertEquals(10, EncoderComplexity(15).level)
    }

    @Test fun windowRunsAcrossPressesWhilePressFiguresRestart() {
        val e = EncoderComplexity(5)
        e.beginPress()
        e.feed(30, slow)
        e.beginPress()
        assertEquals(0, e.pressFrames)
        assertEquals(listOf(4), e.feed(20, slow))
        // Press figures cover only the second press.
        e.onFrame(12_000_000L)
        assertEquals(21, e.pressFrames)
        assertEquals(12.0, e.maxMs, 1e-9)
        assertEquals((20 * 9.0 + 12.0) / 21, e.avgMs, 1e-9)
        e.beginPress()
        assertEquals(0.0, e.avgMs, 0.0)
    }
}
