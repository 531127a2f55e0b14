package com.zenmelin.driver

/**
 * Reference count of the holders that want video capture running.
 */
class VideoHolds {
    /**
     * This count never goes negative.
     */
    private var n = 0

    /** True when no holder currently wants capture running. */
    val idle get() = n == 0

    fun acquire() { n += 1 }

    /** True when this release drops the last holder. */
    fun release(): Boolean {
        // An unmatched release leaves the count at zero and reports false.
        if (n == 0) return false
        n -= 1
        return n == 0
    }
}
