package com.zenmelin.driver

/**
 * Half-duplex guard for single-floor sessions: no press while received audio is playing or has
 * just been written to the track.
 */
class HalfDuplexGate {
    /** The last frame written still sits in the track buffer (at least 240 ms, see openTrack). */
    @Volatile private var playedAt = NEVER

    /** Marks the mixer's last written frame. */
    fun onPlayed(now: Long) { playedAt = now }

    fun reset() { playedAt = NEVER }

    // Multi-floor sessions talk over others; the tail counts up to, not including, PLAYOUT_TAIL_MS.
    fun refuses(singleFloor: Boolean, anyPlaying: Boolean, now: Long): Boolean =
        singleFloor && (anyPlaying || (playedAt != NEVER && now - playedAt < PLAYOUT_TAIL_MS))

    companion object {
        const val PLAYOUT_TAIL_MS = 300L
        private const val NEVER = Long.MIN_VALUE
    }
}
