/*
 * Exercises RingLogFile against real files in a per-test temporary folder. RingLogFile is a line
 * log capped in bytes: it trims once the size passes the cap, reads the newest lines from a byte
 * window at the file's end, and stays quiet when the file cannot be written.
 */
package com.zenmelin.driver

import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RingLogFileTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun trimsToTheNewestHalfOfTheLinesOncePastMax() {
        val f = File(tmp.root, "r.log")
        val log = RingLogFile(f, 36)
        (0..5).forEach { log.append("line$it") } // 6 bytes each: exactly 36, no trim yet
        assertEquals(6, f.readLines().size)
        // Seven lines of 6 bytes make 42 bytes, past the 36-byte cap, so only the newest four of
        // seven remain.
        log.append("line6")                        // 42 > 36: 7 lines, the newest 4 stay
        assertEquals("line3\nline4\nline5\nline6\n", f.readText())
        assertEquals(listOf("line5", "line6"), log.tail(2))
        assertEquals(listOf("line3", "line4", "line5", "line6"), log.tail(99))
    }

    @Test fun tailWindowDropsTheCutFirstLine() {
        val f = File(tmp.root, "r.log")
        val log = RingLogFile(f, 10_000)
        listOf("aaaaaaaaa", "bbbbbbbbb", "ccccccccc").forEach(log::append) // 10 bytes each
        // The last 15 bytes start inside "bbbbbbbbb": that piece is not a line.
        assertEquals(listOf("ccccccccc"), log.tail(5, window = 15))
        // A window wider than the file reads from its first byte, so no leading line is dropped.
        assertEquals(listOf("aaaaaaaaa", "bbbbbbbbb", "ccccccccc"), log.tail(5, window = 1_000))
    }

    @Test fun missingOrUnwritableFileIsQuiet() {
        val missing = RingLogFile(File(tmp.root, "no/such.log"), 100)
        missing.append("x")
        assertEquals(emptyList<String>(), missing.tail(3))
        val f = File(tmp.root, "r.log")
        // A file cleared by one instance reads as empty through a new instance.
        RingLogFile(f, 100).apply { append("x"); clear() }
        assertEquals(emptyList<String>(), RingLogFile(f, 100).tail(3))
    }
}
