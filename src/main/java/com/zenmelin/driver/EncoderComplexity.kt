package com.zenmelin.driver

/**
 * Adaptive Opus complexity. Encode times are averaged over [WINDOW_FRAMES] frames; a window
 * averaging over [SLOW_MS] ms lowers the level by [STEP], down to [MIN_LEVEL]. The window runs
 * across presses, so short presses add up; the press figures are for the closing crumb.
 */
class EncoderComplexity(level: Int) {
    var level = level.coerceIn(MIN_LEVEL, MAX_LEVEL)
        private set

    var pressFrames = 0
        private set
    private var pressNanos = 0L
    private var pressMaxNanos = 0L

    private var windowFrames = 0
    private var windowNanos = 0L

    val avgMs: Double get() = if (pressFrames == 0) 0.0 else pressNanos / 1e6 / pressFrames
    val maxMs: Double get() = pressMaxNanos / 1e6

    fun beginPress() {
        pressFrames = 0; pressNanos = 0L; pressMaxNanos = 0L
    }

    /** Counts one encoded frame; returns the new, lower level when the window was too slow. */
    fun onFrame(encodeNanos: Long): Int? {
        pressFrames++; pressNanos += encodeNanos
        pressMaxNanos = maxOf(pressMaxNanos, encodeNanos)
        windowFrames++; windowNanos += encodeNanos
        if (windowFrames < WINDOW_FRAMES) return null
        val slow = windowNanos / windowFrames > SLOW_MS * 1_000_000L
        // A new window starts after each decision, so a lowered level is measured afresh.
        windowFrames = 0; windowNanos = 0L
        if (!slow || level <= MIN_LEVEL) return null
        level = maxOf(MIN_LEVEL, level - STEP)
        return level
    }

    companion object {
        const val WINDOW_FRAMES = 50   // 1 s of 20 ms frames
        const val SLOW_MS = 8L
        const val STEP = 1
        const val MIN_LEVEL = 0
        const val MAX_LEVEL = 10       // Opus range
    }
}
