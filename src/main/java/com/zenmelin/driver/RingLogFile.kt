package com.zenmelin.driver

import java.io.File
import java.io.RandomAccessFile

/**
 * Tek dosya yuvarlak günlük. maxBytes aşılınca en yeni yarı kalır.
 */
class RingLogFile(private val file: File, private val maxBytes: Long) {
    @Synchronized
    fun append(line: String) {
        try {
            file.appendText(line + "\n")
            // A trim runs only after a write pushes the size past maxBytes.
            if (file.length() > maxBytes) trimToNewestHalf()
        } catch (_: Exception) {
            // Günlük yazılamazsa sessizce geç.
        }
    }

    private fun trimToNewestHalf() {
        val lines = file.readLines()
        // This halves by line count, not byte size. The whole file is read into memory and
        // rewritten.
        val keep = lines.drop(lines.size / 2) // en yeni yarı
        file.writeText(keep.joinToString("\n", postfix = "\n"))
    }

    /** En son [n] satır — dosyanın yalnız son [window] baytını okur. */
    @Synchronized
    fun tail(n: Int, window: Long = 96L * 1024): List<String> {
        // Any I/O failure yields an empty list rather than an exception.
        return try {
            if (!file.exists()) return emptyList()
            RandomAccessFile(file, "r").use { raf ->
                val start = maxOf(0L, raf.length() - window)
                raf.seek(start)
                val buf = ByteArray((raf.length() - start).toInt())
                raf.readFully(buf)
                var lines = String(buf, Charsets.UTF_8).split('\n').filter { it.isNotEmpty() }
                // Pencere ortasından başladıysa baştaki kırık satırı at.
                if (start > 0 && lines.isNotEmpty()) lines = lines.drop(1)
                lines.takeLast(n)
            }
        } catch (_: Exception) { emptyList() }
    }

    @Synchronized
    fun clear() {
        try { file.delete() } catch (_: Exception) {}
    }
}
