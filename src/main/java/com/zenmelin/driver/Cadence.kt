package com.zenmelin.driver

/**
 * Pure timing decisions for the driver app. There are no Android
 * dependencies here, so they can be checked without an Activity/Service.
 */
object Cadence {
    const val LOW_POWER_GPS_MS = 15_000L
    const val PARK_DWELL_MS = 120_000L
    const val PARKED_INTERVAL_MS = 15_000L
    const val MOVING_INTERVAL_MS = 2_000L

    const val SERVER_KICK_RECONNECT_MS = 3_000L
    const val ACK_TIMEOUT_MS = 6_000L
    const val ACK_MISSES_BEFORE_RECONNECT = 3

    // Forced reconnects when acks keep going missing.
    const val FORCE_RECONNECT_GAP_MS = 5_000L
    /**
     * With the 5 s base, gaps run 5, 10, 20, 40, then 60 s from the fourth forced reconnect on.
     */
    const val FORCE_RECONNECT_MAX_GAP_MS = 60_000L
    const val MAX_IN_FLIGHT = 16

    /**
     * n=0 gives 5 s, n=1 gives 10 s, n of 2 or more gives 20 s; a negative n gives 5 s.
     */
    fun authRetryDelayMs(n: Int): Long = (5_000L * (1L shl n.coerceIn(0, 2))).coerceAtMost(20_000L)

    // Reconnect after a server-side kick, unless logged out or stopped on purpose.
    fun shouldReconnectAfterDisconnect(reason: String?, loggedIn: Boolean, stoppedOnPurpose: Boolean): Boolean =
        reason == "io server disconnect" && loggedIn && !stoppedOnPurpose

    const val MOVING_KMH = 3
    const val PARKED_GPS_MS = 10_000L
    const val MOVING_GPS_MS = 2_000L
    const val NETWORK_GPS_MS = 30_000L
    const val MOVE_METERS = 15f
    const val MOVING_GPS_METERS = 0f
    const val PARKED_GPS_METERS = 0f
    const val NETWORK_GPS_METERS = 0f

    const val GPS_SILENT_MS = 60_000L
    enum class FixAction { NONE, REREGISTER, REPORT }
    const val FIX_STALE_MS = 90_000L
    const val FIX_DEAD_MS = 180_000L

    // Minimum gap between emits while moving.
    const val MOVING_EMIT_MIN_MS = 1_500L

    /**
     * Low power wins over parked: 15 s, else 10 s when parked, else 2 s.
     */
    fun gpsRateMs(lowPower: Boolean, park: Boolean): Long = when {
        lowPower -> LOW_POWER_GPS_MS
        park -> PARKED_GPS_MS
        else -> MOVING_GPS_MS
    }

    /** Moving at [MOVING_KMH] or more, or moved at least [MOVE_METERS]. */
    fun isMoving(speedKmh: Int, movedMeters: Float): Boolean = speedKmh >= MOVING_KMH || movedMeters >= MOVE_METERS

    /**
     * While moving, emits may come every 1.5 s; otherwise no more often than every 15 s.
     */
    fun shouldEmit(speedKmh: Int, movedMeters: Float, sinceEmitMs: Long): Boolean {
        val interval = if (isMoving(speedKmh, movedMeters)) MOVING_EMIT_MIN_MS else PARKED_INTERVAL_MS
        return sinceEmitMs >= interval
    }

    /**
     * True once 60 s pass without a GPS fix.
     */
    fun needsNetworkFallback(sinceGpsFixMs: Long): Boolean = sinceGpsFixMs >= GPS_SILENT_MS

    // Parking is currently never entered.
    fun shouldPark(speedKmh: Int, movedMeters: Float, sinceMovedMs: Long): Boolean = false

    // The gap doubles with each forced reconnect, capped at FORCE_RECONNECT_MAX_GAP_MS.
    fun forceReconnectGapMs(forcedReconnects: Int): Long =
        (FORCE_RECONNECT_GAP_MS shl forcedReconnects.coerceAtMost(8)).coerceAtMost(FORCE_RECONNECT_MAX_GAP_MS)

    /**
     * Both must hold: at least three consecutive ack misses and the gap for the current reconnect
     * count has passed.
     */
    fun shouldForceReconnect(
        sinceLastForcedMs: Long,
        consecutiveAckMisses: Int,
        forcedReconnects: Int,
    ): Boolean = consecutiveAckMisses >= ACK_MISSES_BEFORE_RECONNECT &&
        sinceLastForcedMs >= forceReconnectGapMs(forcedReconnects)

    /** Reports a fix older than [FIX_DEAD_MS] once; re-registers once when it
     * is older than [FIX_STALE_MS]. */
    fun fixWatchdog(sinceFixMs: Long, reregistered: Boolean, reported: Boolean): FixAction = when {
        // REPORT is checked first, so a fix 180 s old is reported even if re-registering never
        // ran; once reported, a pending re-register still follows.
        sinceFixMs >= FIX_DEAD_MS && !reported -> FixAction.REPORT
        sinceFixMs >= FIX_STALE_MS && !reregistered -> FixAction.REREGISTER
        else -> FixAction.NONE
    }
}
