package com.zenmelin.driver

/**
 * Whether a captured frame meets the window of our own tone. The frame covers (from, to]: it
 * ends at the moment it was read. The tone window is [toneFrom, toneUntil): markTone treats it
 * as ended once now reaches toneUntil. An empty window (0..0 before any tone) never meets.
 */
object ToneWindow {
    fun overlaps(from: Long, to: Long, toneFrom: Long, toneUntil: Long): Boolean =
        toneFrom < toneUntil && to >= toneFrom && from < toneUntil
}
