/*
 * Checks the pure helpers behind PTT broadcasts. resolveEdge turns an action name and optional
 * extras into a press or a release. stateExtra reads a pressed flag from loosely typed extras.
 * EdgeFilter and nameOnlyVerdict decide whether a delivery acts, repeats or is ignored.
 */
package com.zenmelin.driver

import com.zenmelin.driver.PttKeys.Edge.*
import com.zenmelin.driver.PttKeys.TOGGLE
import com.zenmelin.driver.PttKeys.Verdict.*
import org.junit.Assert.*
import org.junit.Test

class PttKeysTest {
    private fun edge(action: String?, key: Int? = null, code: Int? = null, state: Boolean? = null) =
        PttKeys.resolveEdge(action, key, code, state)

    @Test fun resolveEdgeFollowsItsOrderOfEvidence() {
        // An unknown action name yields null, and so does a null name even with a key action.
        assertNull(edge("com.other.ptt.down"))
        assertNull(edge(null, 0))
        assertEquals(DOWN, edge("com.zello.ptt.down"))
        assertEquals(UP, edge("com.sonim.intent.action.PTT_KEY_UP"))
        // A KeyEvent action overrides the action name; an unknown one is a no-op.
        assertEquals(UP, edge("com.zello.ptt.down", key = 1))
        assertEquals(DOWN, edge(TOGGLE, key = 0, code = 3))
        assertNull(edge("com.zello.ptt.down", key = 2))
        // TOGGLE: keycode extra before the stated extra, which is the last resort.
        assertEquals(DOWN, edge(TOGGLE, code = 1, state = false))
        assertEquals(UP, edge(TOGGLE, code = 3, state = true))
        // A keycode extra, when given, decides the edge even against the state flag.
        assertEquals(DOWN, edge(TOGGLE, code = 7, state = true))
        assertEquals(UP, edge(TOGGLE, state = false))
        assertNull(edge(TOGGLE))
    }

    @Test fun stateExtraTakesTheFirstRecognisableKey() {
        fun st(vararg e: Pair<String, Any?>) = mapOf(*e).let { m -> PttKeys.stateExtra { m[it] } }
        assertNull(st())
        // The first recognised key wins, so state true hides the down value.
        assertEquals(true, st("state" to true, "down" to false))
        assertEquals(true, st("ptt_state" to -3))
        assertEquals(false, st("pressed" to 0))
        assertEquals(true, st("keydown" to "PRESSED"))
        assertEquals(false, st("state" to "Released"))
        // Unrecognised values and types fall through to later keys.
        assertEquals(false, st("state" to "maybe", "ptt_state" to 1L, "down" to "up"))
        assertNull(st("state" to "2", "pressed" to 1.0))
    }

    @Test fun nameOnlyVerdicts() {
        assertEquals(ACT, PttKeys.nameOnlyVerdict(false, true, 0))
        // With both flags set, a delivery is ignored however much time has passed.
        assertEquals(NAME_ONLY_IGNORED, PttKeys.nameOnlyVerdict(true, true, 10_000))
        // With the first flag set and the second clear, 150 ms is still an echo and 151 acts.
        assertEquals(ECHO, PttKeys.nameOnlyVerdict(true, false, 150))
        assertEquals(ACT, PttKeys.nameOnlyVerdict(true, false, 151))
    }

    @Test fun filterDropsBackToBackRepeatsAndNameOnlyAfterAuthoritative() {
        fun id(action: Int = 0) = PttKeys.keyEventIdentity(100, 100, action, 228, 0, 0, 8)
        val f = PttKeys.EdgeFilter()
        // Name-only before any authoritative delivery is acted on.
        assertEquals(ACT, f.decide(false, true, null, 1_000))
        assertEquals(ACT, f.decide(true, false, id(), 2_000))
        // The same identity 1 ms later is a duplicate; only the previous identity is compared, so
        // A, B, A acts.
        assertEquals(DUPLICATE, f.decide(true, false, id(), 2_001))
        assertEquals(ACT, f.decide(true, false, id(1), 2_002))
        assertEquals(ACT, f.decide(true, false, id(), 2_003)) // A, B, A
        assertEquals(NAME_ONLY_IGNORED, f.decide(false, true, null, 2_010))
        assertEquals(NAME_ONLY_IGNORED, f.decide(false, true, null, 90_000))
        assertEquals(ACT, f.decide(false, false, null, 90_001)) // neither kind
        // A remembered authoritative device ignores name-only deliveries from the start.
        assertEquals(NAME_ONLY_IGNORED, PttKeys.EdgeFilter(true).decide(false, true, "x", 0))
    }
}
