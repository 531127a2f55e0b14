/*
 * Checks OutboxStore, which keeps queued payloads as lines in a file. Save writes one line per
 * payload through a sibling .tmp file, so a failed write leaves the old file untouched, and an
 * empty list deletes the file. Load skips blank lines, and IO errors give an empty result instead
 * of an exception.
 */
package com.zenmelin.driver

import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OutboxStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun savesLinesOldestFirstAndEmptyQueueDeletesTheFile() {
        val f = File(tmp.root, "outbox.jsonl")
        val s = OutboxStore(f)
        assertEquals(emptyList<String>(), s.load())
        s.save(listOf("{\"ts\":1}", "{\"ts\":2}"))
        assertEquals("{\"ts\":1}\n{\"ts\":2}\n", f.readText())
        assertFalse(File(f.path + ".tmp").exists())
        // Blank lines never come back as payloads.
        f.writeText("a\n\n  \nb\n")
        assertEquals(listOf("a", "b"), s.load())
        s.save(emptyList())
        assertFalse(f.exists())
        assertEquals(emptyList<String>(), s.load())
    }

    @Test fun failedWriteKeepsThePreviousFile() {
        val f = File(tmp.root, "outbox.jsonl")
        val s = OutboxStore(f)
        s.save(listOf("old"))
        File(f.path + ".tmp").mkdir() // the temp file cannot be written
        // This save must fail because a directory occupies the temp path, and the previous content
        // has to survive it.
        s.save(listOf("new"))
        assertEquals(listOf("old"), s.load())
    }

    @Test fun ioErrorsAreSwallowed() {
        // The parent directory does not exist, so save writes nothing and load finds nothing.
        val missingDir = OutboxStore(File(tmp.root, "no/such/outbox.jsonl"))
        missingDir.save(listOf("x"))
        assertEquals(emptyList<String>(), missingDir.load())
        // A directory where the file should be cannot be read.
        assertEquals(emptyList<String>(), OutboxStore(tmp.newFolder("dir")).load())
    }

    @Test fun clearRemovesFileAndTemp() {
        val f = File(tmp.root, "outbox.jsonl")
        f.writeText("a\n")
        val t = File(f.path + ".tmp").apply { writeText("b\n") }
        OutboxStore(f).clear()
        assertFalse(f.exists() || t.exists())
    }
}
