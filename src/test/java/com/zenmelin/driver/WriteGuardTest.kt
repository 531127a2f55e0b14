/*
 * Checks WriteGuard tokens: only the newest token from begin counts, and the first finish or claim
 * on it wins, so any later call with it returns false.
 */
package com.zenmelin.driver

import org.junit.Assert.*
import org.junit.Test

class WriteGuardTest {
    @Test fun onlyTheFirstFinishOrClaimOfTheLatestTokenWins() {
        val g = WriteGuard()
        val a = g.begin()
        assertTrue(g.finish(a))
        assertFalse(g.claim(a))
        assertFalse(g.finish(a))
        val b = g.begin()
        val c = g.begin() // a later begin invalidates b
        assertFalse(g.claim(b))
        assertTrue(g.claim(c))
        assertFalse(g.finish(c))
    }
}
