/*
 * Samples VoiceManager.retryDelayMs to check its backoff: 1,000 ms doubled per failure plus up to
 * 800 ms of jitter, and a flat 5,000 ms from three failures up.
 */
package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class VoiceManagerTest {
    @Test fun retryDelayDoublesWithJitterAndCapsAtFiveSeconds() {
        for ((failures, base) in listOf(0 to 1_000L, 1 to 2_000L, 2 to 4_000L)) {
            val seen = (1..400).map { VoiceManager.retryDelayMs(failures) }
            assertTrue("$failures: $seen", seen.all { it in base..base + 800 })
            // The jitter really varies and reaches both ends of its room.
            assertTrue(seen.min() < base + 50 && seen.max() > base + 750)
        }
        for (failures in listOf(3, 6, 7, 1_000)) assertEquals(5_000L, VoiceManager.retryDelayMs(failures))
    }
}
