package com.zenmelin.driver

/**
 * RX ses çerçeveleri için saf yönlendirici — Android bağlamı yok, birim test
 * edilebilir. Her çerçeve için bir [Verdict] döndürür.
 */
class RxFrameRouter {

    enum class Via { UDP, TCP }
    enum class End { CLOSE_NOW, WAIT, IGNORE }

    class Frame(
        val from: String,
        val bid: Int,
        val seq: Long,
        val data: ByteArray,
        val via: Via,
    )

    enum class Verdict { DELIVER, DUP, WRONG_BID, STRAY, HELD, HELD_FULL }

    /** Gönderen başına açık oturum. */
    private val bursts = HashMap<String, Burst>()
    /** Henüz açık oturumu olmayan gönderenin bekletilen UDP çerçeveleri. */
    private val held = HashMap<String, Held>()
    /** Kapanan oturumun son bid'i (yankıları ayıklamak için). */
    private val closed = HashMap<String, Int>()

    private class Burst(var bid: Int) {
        val seen = ReplayWindow()
        var highest = -1L
        var endPending = false
        var endLastSeq = -1L
        var endDeadline = 0L
    }

    /** En yakın son teslim zamanı; bekleyen yoksa -1. */
    fun nextDeadline(): Long {
        var best = -1L  // -1 = bekleme yok
        for (b in bursts.values) if (b.endPending && (best < 0 || b.endDeadline < best)) best = b.endDeadline
        for (h in held.values) { val d = h.since + HOLD_MS; if (best < 0 || d < best) best = d }
        return best
    }

    /** Yeni [bid] oturumunu açar; bekletilen ve bid'e uyan çerçeveleri seq
     *  sırasıyla oturuma kabul eder ve teslim edilecekleri döndürür. */
    fun onBurstStart(from: String, bid: Int): List<Frame> {
        var burst = bursts[from]
        // NO_BID always starts a fresh burst, which also resets seq dedup.
        if (burst == null || bid == NO_BID || burst.bid != bid) {
            burst = Burst(bid)
            bursts[from] = burst
        }
        closed.remove(from)
        val h = held.remove(from) ?: return emptyList()
        val matching = h.frames.filter { matches(bid, it.bid) }.sortedBy { it.seq }
        return matching.filter { accept(burst, it) == Verdict.DELIVER }
    }

    /** Oturumun açıkken taşıdığı bid (yoksa null). */
    fun currentBid(from: String): Int? = bursts[from]?.bid

    fun onFrame(f: Frame, now: Long): Verdict {
        val burst = bursts[f.from]
        if (burst == null) {
            // Kapanmış oturumun yankısı.
            val closedBid = closed[f.from]
            if (closedBid != null && matches(closedBid, f.bid)) return Verdict.STRAY
            // Without a burst, UDP frames wait for their start, while a TCP frame opens the burst
            // itself.
            if (f.via != Via.TCP) return hold(f, now)
            val b = Burst(f.bid)
            bursts[f.from] = b
            return accept(b, f)
        }
        if (!matches(burst.bid, f.bid)) {
            // Only a newer bid over UDP is held for its coming start. Older bids and TCP frames
            // are refused.
            if (f.via != Via.TCP && isNewer(f.bid, burst.bid)) return hold(f, now)
            return Verdict.WRONG_BID
        }
        // A wildcard burst takes the first concrete bid it sees, so later frames with a different
        // bid are refused.
        if (burst.bid == NO_BID && f.bid != NO_BID) burst.bid = f.bid
        return accept(burst, f)
    }

    /** Kuyruk doluysa [Verdict.HELD_FULL] döner, çerçeve eklenmez. */
    private fun hold(f: Frame, now: Long): Verdict {
        // The hold timer runs from the first held frame, and later frames do not extend it.
        val h = held.getOrPut(f.from) { Held(now) }
        if (h.frames.size >= HOLD_MAX) return Verdict.HELD_FULL
        h.frames.add(f)
        return Verdict.HELD
    }

    /** Çerçeveyi oturuma seq-dedup ile kabul eder; seq'siz çerçeve hep teslim edilir. */
    private fun accept(b: Burst, f: Frame): Verdict {
        if (f.seq >= 0) {
            // ReplayWindow rejects counters below 1, so seq is shifted by one: seq 0 becomes
            // counter 1. A negative seq such as NO_SEQ skips dedup.
            if (!b.seen.accept(f.seq + 1)) return Verdict.DUP
            if (f.seq > b.highest) b.highest = f.seq
        }
        return Verdict.DELIVER
    }

    /** Bekleyen kapanışın son seq'ine ulaşıldı mı? */
    fun endSatisfied(from: String): Boolean {
        val b = bursts[from] ?: return false
        return b.endPending && b.highest >= b.endLastSeq
    }

    fun onBurstEnd(from: String, bid: Int, lastSeq: Long, now: Long): End {
        val burst = bursts[from]
        // Başka bid'e ait kapanış bu oturumu kapatmaz.
        if (burst != null && !matches(burst.bid, bid)) return End.IGNORE
        // Son seq henüz gelmediyse kısa bir süre bekle.
        if (burst != null && lastSeq >= 0 && burst.highest < lastSeq) {
            burst.endPending = true
            burst.endLastSeq = lastSeq
            burst.endDeadline = now + TAIL_GRACE_MS
            return End.WAIT
        }
        // No burst, a negative lastSeq, or all frames already seen closes at once.
        return End.CLOSE_NOW
    }

    fun markClosed(from: String) {
        val burst = bursts.remove(from)
        if (burst != null) trimHeld(from, burst.bid)
        // With no burst this stores NO_BID, which matches every bid, so the sender's frames count as
        // STRAY until the next start.
        closed[from] = burst?.bid ?: NO_BID               // dup/flap için yakın geçmiş
    }

    fun forget(from: String) { val b = bursts.remove(from); if (b != null) trimHeld(from, b.bid) }

    /** Bekletilenlerden yalnız [bid]'den daha yeni bid'li çerçeveler kalır. */
    private fun trimHeld(from: String, bid: Int) {
        val h = held[from] ?: return
        // Frames with a wildcard bid are dropped too, and so is every frame when the closed bid is
        // NO_BID.
        h.frames.removeAll { bid == NO_BID || it.bid == NO_BID || !isNewer(it.bid, bid) }
        if (h.frames.isEmpty()) held.remove(from)
    }

    fun forgetAll() { bursts.clear(); held.clear() }

    /** Süresi dolan kapanışları ve bekletme süresi dolan çerçeveleri toplar.
     *  Bekletilenlerden en yeni çerçevenin bid'iyle yeni oturum açılır. */
    fun poll(now: Long): Due {
        val closeEnd = bursts.filter { it.value.endPending && now >= it.value.endDeadline }.keys.toList()
        val resync = ArrayList<Frame>()
        val it = held.entries.iterator()
        while (it.hasNext()) {
            val (from, h) = it.next()
            if (now - h.since >= HOLD_MS) {
                it.remove()
                // Newest means last added, not highest bid. Frames of other bids are discarded.
                val newest = h.frames.lastOrNull() ?: continue
                val kept = h.frames.filter { it.bid == newest.bid }.sortedBy { it.seq }
                val b = Burst(newest.bid)
                bursts[from] = b
                for (f in kept) if (accept(b, f) == Verdict.DELIVER) resync.add(f)
            }
        }
        return Due(closeEnd, resync)
    }

    private class Held {
        val since: Long
        val frames = ArrayList<Frame>()
        constructor(since: Long) { this.since = since }
    }
    class Due(val closeEnd: List<String>, val resync: List<Frame>)

    companion object {
        const val HOLD_MS = 300L
        const val HOLD_MAX = 15
        const val TAIL_GRACE_MS = 300L
        const val NO_BID = -1
        const val NO_SEQ = -2L

        /** 16-bit sarmalı karşılaştırma: [a], [b]'den yeni mi? */
        fun isNewer(a: Int, b: Int): Boolean {
            // The mask to 16 bits handles wrap-around: a=2 and b=65535 give d=3, so a is newer.
            // Equal bids, or a gap of 32768 or more, count as not newer.
            val d = (a - b) and 0xFFFF
            return d in 1..32767
        }

        /** NO_BID joker sayılır. */
        fun matches(a: Int, b: Int): Boolean = a == NO_BID || b == NO_BID || a == b
    }
}
