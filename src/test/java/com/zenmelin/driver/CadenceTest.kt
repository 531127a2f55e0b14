package com.zenmelin.driver

import com.zenmelin.driver.Cadence.FixAction
import org.junit.Assert.*
import org.junit.Test

class CadenceTest {
    @Test fun authRetryDoublesToTwentySeconds() {
        assertEquals(listOf(5_000L, 5_000L, 10_000L, 20_000L, 20_000L),
            listOf(-1, 0, 1, 2, 30).map(Cadence::authRetryDelayMs))
    }

    @Test fun reconnectsOnlyAfterServerKickWhileLoggedIn() {
        val kick = "io server disconnect"
        assertTrue(Cadence.shouldReconnectAfterDisconnect(kick, true, false))
        assertFalse(Cadence.shouldReconnectAfterDisconnect(kick, false, false))
        assertFalse(Cadence.shouldReconnectAfterDisconnect(kick, true, true))
        assertFalse(Cadence.shouldReconnectAfterDisconnect("transport close", true, false))
    }

    @Test fun gpsRateLowPowerWinsOverParked() {
        assertEquals(listOf(15_000L, 15_000L, 10_000L, 2_000L),
            listOf(true to true, true to false, false to true, false to false).map { Cadence.gpsRateMs(it.first, it.second) })
    }

    @Test fun emitPitchFollowsMovement() {
        // Moving by speed or by distance: 1.5 s pitch; otherwise 15 s.
        assertTrue(Cadence.shouldEmit(3, 0f, 1_500))
        assertFalse(Cadence.shouldEmit(3, 0f, 1_499))
        assertTrue(Cadence.shouldEmit(0, 15f, 1_500))
        assertFalse(Cadence.shouldEmit(2, 14.9f, 14_999))
        assertTrue(Cadence.shouldEmit(2, 14.9f, 15_000))
    }

    @Test fun networkFallbackAfterSixtySilentSecondsAndNeverParked() {
        assertFalse(Cadence.needsNetworkFallback(59_999))
        assertTrue(Cadence.needsNetworkFallback(60_000))
        assertFalse(Cadence.shouldPark(0, 0f, Long.MAX_VALUE))
    }

    @Test fun forcedReconnectNeedsThreeMissesAndADoublingGap() {
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L),
            listOf(0, 1, 2, 3, 4, 1000).map(Cadence::forceReconnectGapMs))
        assertTrue(Cadence.shouldForceReconnect(10_000, 3, 1))
        assertFalse(Cadence.shouldForceReconnect(10_000, 2, 1))
        assertFalse(Cadence.shouldForceReconnect(9_999, 3, 1))
    }

    @Test fun fixWatchdogReportsThenReregistersOnce() {
        assertEquals(FixAction.NONE, Cadence.fixWatchdog(89_999, false, false))
        assertEquals(FixAction.REREGISTER, Cadence.fixWatchdog(90_000, false, false))
        assertEquals(FixAction.NONE, Cadence.fixWatchdog(179_999, true, false))
        // At 180 s the report comes first, then the pending re-register.
        assertEquals(FixAction.REPORT, Cadence.fixWatchdog(180_000, false, false))
        assertEquals(FixAction.REREGISTER, Cadence.fixWatchdog(180_000, false, true))
        assertEquals(FixAction.NONE, Cadence.fixWatchdog(500_000, true, true))
    }
}
