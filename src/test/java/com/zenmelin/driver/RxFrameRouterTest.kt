/*
 * Drives RxFrameRouter through its verdicts: deliver, duplicate, held until a burst start, hold
 * queue full, wrong bid and stray. The router sorts incoming frames per sender string by burst id
 * (bid) and sequence number. The helpers f and on build a one-byte frame and pass it with a
 * caller-chosen clock, so every time here is a plain number. A burst start releases held frames,
 * and a burst end waits for its last seq within a grace period. poll reports whatever has passed
 * its deadline.
 */
package com.zenmelin.driver

import com.zenmelin.driver.RxFrameRouter.End
import com.zenmelin.driver.RxFrameRouter.Frame
import com.zenmelin.driver.RxFrameRouter.Verdict.*
import com.zenmelin.driver.RxFrameRouter.Via
import org.junit.Assert.*
import org.junit.Test

class RxFrameRouterTest {
    /**
     * JUnit builds a new instance for each test, so router state never carries from one test to
     * the next.
     */
    private val r = RxFrameRouter()
    private fun f(bid: Int, seq: Long, via: Via = Via.UDP, from: String = "a") = Frame(from, bid, seq, ByteArray(1), via)
    private fun on(bid: Int, seq: Long, via: Via = Via.UDP, from: String = "a", now: Long = 0) = r.onFrame(f(bid, seq, via, from), now)
    private fun seqs(l: List<Frame>) = l.map { it.seq }

    @Test fun tcpOpensBurstAndSeqIsDeduped() {
        // A TCP frame with no open burst opens one on its own bid; a UDP frame in the same place
        // is held instead, as the next test shows.
        assertEquals(DELIVER, on(5, 0, Via.TCP))
        assertEquals(5, r.currentBid("a"))
        assertEquals(DUP, on(5, 0))
        assertEquals(DELIVER, on(5, 1))
        // Frames without seq skip dedup.
        assertEquals(listOf(DELIVER, DELIVER), List(2) { on(5, RxFrameRouter.NO_SEQ) })
    }

    @Test fun udpBeforeStartIsHeldThenReleasedInSeqOrder() {
        assertEquals(listOf(HELD, HELD, HELD, HELD),
            listOf(7 to 2L, 7 to 1L, 7 to 1L, 8 to 0L).mapIndexed { i, (b, s) -> on(b, s, now = 1_000L + 100 * i) })
        // The hold timer runs from the first held frame.
        assertEquals(1_300L, r.nextDeadline())
        // Starting bid 7 releases its held frames in seq order, with the repeated seq 1 only once;
        // afterwards no deadline is pending.
        assertEquals(listOf(1L, 2L), seqs(r.onBurstStart("a", 7)))
        assertEquals(-1L, r.nextDeadline())
        // The release delivered seq 2, so a repeat of it is a duplicate.
        assertEquals(DUP, on(7, 2))
    }

    @Test fun holdQueueIsBounded() {
        repeat(RxFrameRouter.HOLD_MAX) { assertEquals(HELD, on(3, it.toLong())) }
        // One frame beyond HOLD_MAX is refused, and the start then releases exactly HOLD_MAX
        // frames.
        assertEquals(HELD_FULL, on(3, 99))
        assertEquals(RxFrameRouter.HOLD_MAX, r.onBurstStart("a", 3).size)
    }

    @Test fun otherBidsAgainstAnOpenBurst() {
        r.onBurstStart("a", 65_535)
        // Bids compare modulo 65536. 2 counts as newer than 65535, so a UDP frame with bid 2 is
        // held for a later start, while TCP frames of any other bid are refused.
        assertEquals(WRONG_BID, on(65_534, 0))   // older
        assertEquals(WRONG_BID, on(2, 0, Via.TCP)) // newer, but TCP
        assertEquals(HELD, on(2, 0))              // newer across the wrap
        assertEquals(DELIVER, on(-1, 0))          // wildcard matches
    }

    @Test fun wildcardBurstTakesTheFirstConcreteBid() {
        // A wildcard start has nothing held to release. The first concrete bid delivered fixes the
        // burst at 9, so bid 8 is then refused.
        assertTrue(r.onBurstStart("a", RxFrameRouter.NO_BID).isEmpty())
        assertEquals(DELIVER, on(9, 0))
        assertEquals(9, r.currentBid("a"))
        assertEquals(WRONG_BID, on(8, 1))
    }

    @Test fun startKeepsDedupForSameBidAndResetsOnWildcard() {
        r.onBurstStart("a", 4)
        on(4, 0)
        r.onBurstStart("a", 4)
        assertEquals(DUP, on(4, 0))
        r.onBurstStart("a", -1)
        assertEquals(DELIVER, on(4, 0))
    }

    @Test fun endWaitsForTheLastSeqWithinGrace() {
        r.onBurstStart("a", 1)
        on(1, 0)
        // An end naming bid 2 does not match the open bid 1 and is ignored.
        assertEquals(End.IGNORE, r.onBurstEnd("a", 2, 5, 0))
        // The end arrives at 1000 naming last seq 2 while only seq 0 has come, so the router
        // waits. The grace deadline is 1000 + 300 = 1300: a poll at 1299 closes nothing, and a
        // poll at 1300 closes sender a.
        assertEquals(End.WAIT, r.onBurstEnd("a", 1, 2, 1_000))
        assertEquals(1_300L, r.nextDeadline())
        assertFalse(r.endSatisfied("a"))
        assertTrue(r.poll(1_299).closeEnd.isEmpty())
        assertEquals(listOf("a"), r.poll(1_300).closeEnd)
        on(1, 2)
        assertTrue(r.endSatisfied("a"))
        // Once seq 2 has arrived the end closes at once. So does a last seq of -1, and so does an
        // end from a sender with no burst, which still leaves that sender unsatisfied.
        assertEquals(End.CLOSE_NOW, r.onBurstEnd("a", 1, 2, 0))
        assertEquals(End.CLOSE_NOW, r.onBurstEnd("a", 1, -1, 0))
        assertEquals(End.CLOSE_NOW, r.onBurstEnd("b", 1, 9, 0))
        assertFalse(r.endSatisfied("b"))
    }

    @Test fun echoesOfAClosedBurstAreStray() {
        r.onBurstStart("a", 10)
        on(11, 0) // held for a newer start
        on(10, 5)
        r.markClosed("a")
        // After markClosed, frames of the closed bid are stray even over TCP, while a newer bid is
        // still held.
        assertEquals(STRAY, on(10, 6, Via.TCP))
        assertEquals(HELD, on(12, 0))
        // The newer held frame survived the close.
        assertEquals(listOf(0L), seqs(r.onBurstStart("a", 11)))
        // Closing with no burst silences everything until the next start.
        r.markClosed("b")
        assertEquals(STRAY, on(77, 0, Via.TCP, "b"))
        r.onBurstStart("b", 77)
        assertEquals(DELIVER, on(77, 0, Via.TCP, "b"))
    }

    @Test fun closeKeepsOnlyHeldFramesOfNewerBids() {
        on(11, 0); on(9, 1); on(-1, 2)
        on(10, 0, Via.TCP) // opens bid 10, held frames stay
        // Held so far are bid 11 seq 0, bid 9 seq 1 and a wildcard frame with seq 2; the TCP frame
        // opened bid 10 without releasing them. Closing bid 10 drops the older bid 9 and the
        // wildcard frame.
        r.markClosed("a")
        // A wildcard start would take every held frame that is left.
        assertEquals(listOf(0L), seqs(r.onBurstStart("a", -1)))
        // A closed wildcard burst drops all held frames.
        on(11, 0, from = "b")
        on(-1, 0, Via.TCP, "b")
        // With a wildcard burst open, no held bid counts as newer, so the close drops bid 11's
        // frame and leaves no deadline.
        r.markClosed("b")
        assertEquals(-1L, r.nextDeadline())
    }

    @Test fun pollResyncsOnTheNewestHeldBid() {
        // The first held frame, at time 0, sets the deadline at 300. poll then opens the newest
        // held bid, 21, and releases its frames by seq; bid 20's frame is not among them.
        on(20, 3, now = 0); on(21, 5, now = 100); on(21, 4, now = 200)
        assertTrue(r.poll(299).resync.isEmpty())
        assertEquals(listOf(4L, 5L), seqs(r.poll(300).resync))
        assertEquals(21, r.currentBid("a"))
        assertEquals(-1L, r.nextDeadline())
    }

    @Test fun bidComparisonWrapsAt16Bits() {
        // isNewer uses the wrapped 16-bit difference: 2 - 65535 wraps to 3 and is newer, 65533 is
        // not, and 32767 ahead is newer while 32768 ahead is not.
        assertTrue(RxFrameRouter.isNewer(2, 65_535))
        assertFalse(RxFrameRouter.isNewer(65_535, 2))
        assertFalse(RxFrameRouter.isNewer(5, 5))
        assertTrue(RxFrameRouter.isNewer(32_767, 0))
        assertFalse(RxFrameRouter.isNewer(32_768, 0))
        // Two different concrete bids do not match.
        assertFalse(RxFrameRouter.matches(3, 4))
    }
}
