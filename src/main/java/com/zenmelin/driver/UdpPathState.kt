package com.zenmelin.driver

/**
 * Tracks whether the UDP path is usable.
 *
 * UP after [UP_AFTER_PONGS] consecutive pongs while neither transmitting nor receiving.
 * DOWN after [DOWN_AFTER_MS] without a valid packet; while this device is [transmitting] or
 * [receiving], the tighter [DOWN_AFTER_TX_MS] window applies instead, measured from the later
 * of the last valid packet and the start of the current busy period.
 */
class UdpPathState(private val now: () -> Long) {

    enum class Change { NONE, WENT_DOWN, WENT_UP }

    var isUp: Boolean = false
        private set
    private var pongStreak = 0
    private var lastValidAt = 0L
    var lastSilenceMs: Long = 0L
        private set

    private var transmitting = false
    // Whether an audio stream is currently being received; arms the tighter DOWN window too.
    private var receiving = false
    // Start of the current continuous transmit/receive period.
    private var txSince = 0L

    @Synchronized
    fun onBound(): Change {
        // BOUND brings the path up at once, with no pong streak and no busy check.
        lastValidAt = now(); pongStreak = 0
        if (isUp) return Change.NONE
        isUp = true; return Change.WENT_UP
    }

    /** Any other valid packet refreshes liveness. */
    @Synchronized
    fun onValidPacket() { lastValidAt = now() }

    /** A verified PONG refreshes liveness and counts toward going UP. */
    @Synchronized
    fun onPong(): Change {
        val t = now()
        // After a silence longer than the DOWN window, the pong streak starts over.
        if (!isUp && t - lastValidAt > DOWN_AFTER_MS) pongStreak = 0
        lastValidAt = t
        if (isUp) return Change.NONE
        // Pongs only count toward the streak while the path is down.
        pongStreak += 1
        return upIfReady()
    }

    /** Starting to transmit arms the tighter DOWN window; stopping may let the path go UP. */
    @Synchronized
    fun setTransmitting(on: Boolean): Change {
        if (on == transmitting) return Change.NONE
        val wasActive = transmitting || receiving
        transmitting = on
        if (on) {
            // The busy period starts only on an idle-to-busy change, so switching from transmit to
            // receive does not restart it.
            if (!wasActive) txSince = now()
            return Change.NONE
        }
        // If the other activity is still on, upIfReady stays NONE.
        return upIfReady()
    }

    /** Same as [setTransmitting], for an inbound audio stream. */
    @Synchronized
    fun setReceiving(on: Boolean): Change {
        if (on == receiving) return Change.NONE
        val wasActive = transmitting || receiving
        receiving = on
        if (on) {
            if (!wasActive) txSince = now()
            return Change.NONE
        }
        return upIfReady()
    }

    private fun busy() = transmitting || receiving

    @Synchronized
    fun check(): Change {
        if (!isUp) return Change.NONE
        val t = now()
        // For example, with the last packet at 10_000 and transmit starting at 12_000, the path is
        // still up at 13_400 and goes down at 13_600.
        val anchor = if (busy()) maxOf(lastValidAt, txSince) else lastValidAt
        val window = if (busy()) DOWN_AFTER_TX_MS else DOWN_AFTER_MS
        if (t - anchor <= window) return Change.NONE
        isUp = false; pongStreak = 0
        // This is measured from the last packet, not the anchor, so it can exceed the window.
        lastSilenceMs = t - lastValidAt
        return Change.WENT_DOWN
    }

    @Synchronized
    fun silenceMs(): Long = now() - lastValidAt

    /** How long from now until [check] would declare [WENT_DOWN]; not positive once expired. */
    @Synchronized
    fun msUntilDown(): Long {
        if (!isUp) return Long.MAX_VALUE
        val anchor = if (busy()) maxOf(lastValidAt, txSince) else lastValidAt
        // The +1 is needed because check tolerates exactly the window. At anchor + window this
        // returns 1.
        return anchor + (if (busy()) DOWN_AFTER_TX_MS else DOWN_AFTER_MS) - now() + 1L
    }

    @Synchronized
    fun reset() {
        // lastValidAt and txSince are kept.
        isUp = false; pongStreak = 0
        transmitting = false; receiving = false
    }

    // Caller holds the monitor.
    private fun upIfReady(): Change {
        // The path never goes up while busy.
        if (isUp || busy() || pongStreak < UP_AFTER_PONGS) return Change.NONE
        isUp = true; return Change.WENT_UP
    }

    companion object {
        const val UP_AFTER_PONGS = 2
        const val DOWN_AFTER_MS = 5_000L
        const val DOWN_AFTER_TX_MS = 1_500L
    }
}
