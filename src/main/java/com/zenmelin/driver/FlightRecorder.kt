package com.zenmelin.driver

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Time-stamped line log in the app's files folder, kept small by [RingLogFile]. Before [init]
 * lines are dropped and the tail is empty.
 */
object FlightRecorder {
    const val FILE_NAME = "flight.log"
    private const val MAX_BYTES = 1024L * 1024
    /** Generous bytes per line, so a long tail is not cut by RingLogFile's default window. */
    private const val LINE_BYTES = 200L

    @Volatile private var log: RingLogFile? = null
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /** Replaces any earlier file, so a new app context always writes to its own files folder. */
    fun init(context: Context) {
        log = RingLogFile(File(context.applicationContext.filesDir, FILE_NAME), MAX_BYTES)
    }

    fun record(tag: String, msg: String) {
        val l = log ?: return
        val at = synchronized(stamp) { stamp.format(Date()) }
        // One event per line: breaks inside a message would split it in the tail.
        l.append("$at [$tag] ${msg.replace('\n', ' ')}")
    }

    fun tail(n: Int): List<String> = log?.tail(n, maxOf(96L * 1024, n * LINE_BYTES)) ?: emptyList()
}
