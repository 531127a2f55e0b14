/*
 * Drives UdpPathState with a hand-set clock: the lambda reads t at each call, so a test assigns t
 * to move time. The tests pin down going up (at once on bind, else on the second pong of a
 * streak), never going up while transmitting or receiving, and going down after silence: 5,000 ms
 * when idle, 1,500 ms when busy, counted from the later of the last packet and the busy start.
 */
package com.zenmelin.driver

import com.zenmelin.driver.UdpPathState.Change.*
import org.junit.Assert.*
import org.junit.Test

class UdpPathStateTest {
    private var t = 0L
    private val s = UdpPathState { t }

    private fun upByPongs() {
        assertEquals(NONE, s.onPong())
        assertEquals(WENT_UP, s.onPong())
    }

    @Test fun boundIsUpAtOnceAndTwoPongsOtherwise() {
        assertEquals(WENT_UP, s.onBound())
        assertEquals(NONE, s.onBound())
        s.reset()
        assertFalse(s.isUp)
        upByPongs()
        assertEquals(NONE, s.onPong())
    }

    @Test fun pongStreakRestartsAfterLongSilence() {
        s.onPong()
        t = 5_001
        assertEquals(NONE, s.onPong())
        t = 10_000 // within the window: the streak goes on
        assertEquals(WENT_UP, s.onPong())
    }

    @Test fun neverUpWhileBusyUpWhenIdleAgain() {
        s.setTransmitting(true)
        s.onPong(); s.onPong()
        assertFalse(s.isUp)
        s.setReceiving(true)
        assertEquals(NONE, s.setTransmitting(false)) // still receiving
        assertEquals(WENT_UP, s.setReceiving(false))
    }

    @Test fun idleGoesDownAfterFiveSilentSeconds() {
        upByPongs()
        t = 5_000
        assertEquals(1L, s.msUntilDown())
        assertEquals(NONE, s.check())
        t = 5_001
        assertEquals(WENT_DOWN, s.check())
        assertEquals(5_001L, s.lastSilenceMs)
        assertEquals(Long.MAX_VALUE, s.msUntilDown())
        assertEquals(NONE, s.check())
    }

    /**
     * The packet at 10,000 comes before the busy start at 12,000, so the 1,500 ms window runs from
     * 12,000 and ends after 13,500. The reported silence still counts from the packet: 13,501 −
     * 10,000 = 3,501.
     */
    @Test fun busyWindowIsAnchoredAtTheLaterOfPacketAndBusyStart() {
        t = 10_000; s.onBound()
        t = 12_000; s.setTransmitting(true)
        t = 13_000; s.setReceiving(true); s.setTransmitting(false) // tx to rx keeps the period
        t = 13_400
        assertEquals(NONE, s.check())
        assertEquals(101L, s.msUntilDown())
        t = 13_501
        assertEquals(WENT_DOWN, s.check())
        assertEquals(3_501L, s.lastSilenceMs)
    }

    @Test fun packetDuringBusyPeriodMovesTheAnchor() {
        s.onBound()
        s.setTransmitting(true)
        t = 1_000; s.onValidPacket()
        t = 2_500
        assertEquals(NONE, s.check())
        t = 2_501
        assertEquals(WENT_DOWN, s.check())
        assertEquals(1_501L, s.silenceMs())
    }
}
