/*
 * Checks that Telemetry calls land in FlightRecorder and that tail(n) returns the newest n lines,
 * oldest first. Each line carries a time stamp to the millisecond.
 */
package com.zenmelin.driver

import io.sentry.SentryLevel
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlightRecorderTest {
    private val stamp = Regex("""^\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} """)

    @Test fun tailReturnsTheNewestTelemetryLinesInOrder() {
        FlightRecorder.init(RuntimeEnvironment.getApplication())
        Telemetry.crumb("voice", "old")
        Telemetry.crumb("gps", "fix", mapOf("acc" to 5, "sat" to null))
        Telemetry.event("two\nlines", SentryLevel.WARNING)
        Telemetry.exception("send", IOException("boom"))
        val t = FlightRecorder.tail(3)
        assertTrue(t.toString(), t.all { stamp.containsMatchIn(it) })
        // A null map value prints as null, a newline becomes a space, and an exception shows its
        // class simple name and message.
        assertEquals(listOf("[gps] fix {acc=5, sat=null}", "[event] WARNING two lines", "[error] send: IOException boom"),
            t.map { it.replace(stamp, "") })
    }

    @Test fun longTailIsNotCutByTheDefaultWindow() {
        FlightRecorder.init(RuntimeEnvironment.getApplication())
        val pad = "x".repeat(150)
        // 700 lines of about 180 bytes each come to roughly 125 KB, and all of them must come
        // back.
        repeat(700) { FlightRecorder.record("t", "$it $pad") } // ~180 bytes a line, ~125 KB
        val t = FlightRecorder.tail(700)
        assertEquals(700, t.size)
        assertTrue(t.first().contains("[t] 0 x") && t.last().contains("[t] 699 x"))
    }
}
