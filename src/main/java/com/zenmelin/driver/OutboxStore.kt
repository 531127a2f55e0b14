package com.zenmelin.driver

import android.content.Context
import java.io.File

/**
 * Persists the position [Outbox] to disk.
 *
 * Strings in, strings out: the caller does encode/decode. One line per payload,
 * chronological oldest-first, written via a temp file + rename. Every I/O error
 * is swallowed.
 */
class OutboxStore(private val file: File) {

    @Synchronized
    fun save(lines: List<String>) {
        try {
            if (lines.isEmpty()) {
                file.delete() // empty queue → no stale file for a later load
                return
            }
            // The temp file is written in full before any rename, so a failed write leaves the
            // previous file untouched.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(lines.joinToString(separator = "\n", postfix = "\n"))
            // If the second rename also fails, the data is left only in the .tmp file, which load
            // never reads and clear deletes.
            if (!tmp.renameTo(file)) { // if the rename fails, delete the old file and retry
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {
            // persistence is best-effort
        }
    }

    @Synchronized
    fun load(): List<String> = try {
        // Blank lines are skipped, so the trailing newline written by save yields no empty
        // payload.
        if (!file.exists()) emptyList() else file.readLines().filter { it.isNotBlank() }
    } catch (e: Exception) {
        emptyList()
    }

    @Synchronized
    fun clear() {
        try {
            file.delete()
            File(file.path + ".tmp").delete()
        } catch (e: Exception) {
        }
    }

    /**
     * MAX_AGE_MS is 24 h, which is 86,400,000 ms.
     */
    companion object {
        /** Maximum age of persisted positions. */
        const val MAX_AGE_MS = 24L * 60 * 60 * 1000

        /** The outbox file in the app's private files directory. */
        fun forContext(c: Context): OutboxStore =
            OutboxStore(File(c.applicationContext.filesDir, "outbox.jsonl"))
    }
}
