/*
 * Checks Prefs against the Robolectric application context. The save helper fills token, name,
 * company and feature list with fixed values and varies only base URL, mode, username and voice
 * engine.
 */
package com.zenmelin.driver

import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val c = RuntimeEnvironment.getApplication()
    private fun save(base: String = "b", mode: String = "taxi", user: String = "", engine: String = "livekit") =
        Prefs.save(c, base, "tok", "Ann", "Co", mode, listOf("ptt_sos"), user, engine)

    @Test fun baseUrlCoercesTheLegacyHost() {
        assertEquals("", Prefs.baseUrl(c))
        save("https://dispatch.example")
        assertEquals("https://dispatch.example", Prefs.baseUrl(c))
        save("https://eu.legacy-fleet.example/api")
        // A base URL on the legacy host is read back as PROD_BASE_URL, not as stored.
        assertEquals(Prefs.PROD_BASE_URL, Prefs.baseUrl(c))
    }

    @Test fun saveNormalisesModeAndEngineAndKeepsAnEarlierUsername() {
        save(mode = " jobs ", user = "ann", engine = "relay")
        assertEquals(Mode.JOBS to "relay", Prefs.mode(c) to Prefs.voiceEngine(c))
        // An unknown mode falls back to TAXI, uppercase RELAY is not accepted and becomes the
        // default engine, and the blank username leaves the stored one in place.
        save(mode = "nonsense", engine = "RELAY")
        assertEquals(Mode.TAXI to "livekit", Prefs.mode(c) to Prefs.voiceEngine(c))
        assertEquals("ann", Prefs.username(c))
    }

    @Test fun aModeOverrideWinsUntilItIsCleared() {
        save(mode = "jobs")
        Prefs.setModeOverride(c, Mode.TRACKING)
        assertEquals(Mode.TRACKING, Prefs.mode(c))
        Prefs.setModeOverride(c, null)
        assertEquals(Mode.JOBS, Prefs.mode(c))
    }

    @Test fun keyAssignmentTreatsMinusOneAsUnset() {
        assertNull(Prefs.keyAssignment(c, "ptt"))
        // Zero is a real key code, so only -1 means unset.
        Prefs.setKeyAssignment(c, "ptt", 0)
        assertEquals(0, Prefs.keyAssignment(c, "ptt"))
        Prefs.setKeyAssignment(c, "ptt", -1)
        assertNull(Prefs.keyAssignment(c, "ptt"))
    }

    @Test fun logoutClearsTheAccountAndItsQueuedPositions() {
        save(mode = "jobs", user = "ann", engine = "relay")
        // Low power is switched on so that logout's reset to false is visible.
        Prefs.setLowPower(c, true)
        val outbox = File(c.filesDir, "outbox.jsonl")
        // forContext resolves to outbox.jsonl in filesDir, which lets the check below see logout
        // delete the queued file.
        OutboxStore.forContext(c).save(listOf("{\"ts\":1}"))
        assertTrue(outbox.exists() && Prefs.isLoggedIn(c))

        Prefs.logout(c)
        assertFalse(outbox.exists() || Prefs.isLoggedIn(c))
        assertEquals(listOf("", "", emptySet<String>(), Mode.TAXI, "livekit", false),
            listOf(Prefs.username(c), Prefs.name(c), Prefs.features(c), Prefs.mode(c), Prefs.voiceEngine(c), Prefs.lowPower(c)))
    }
}
