package com.zenmelin.driver

import java.util.HashMap

/**
 * Tracks the current office talkers, keyed by userId.
 *
 * Rules it encodes:
 *  - "active" while ANY talker has an entry newer than [TTL_MS]; removing one
 *    talker leaves the others;
 *  - entries silent for at least [TTL_MS] are dropped by [expire];
 *  - the DISPLAYED name is the most recently added, chosen by the arrival
 *    sequence counter [seq] (bumped on EVERY add) so equal-timestamp adds
 *    still show the actually-last talker. An entry's timestamp is the time of
 *    the last add for that user.
 */
class OfficeTalkers {
    private class Entry(val name: String, val at: Long, val seq: Long)

    /**
     * Bumped on every add and never reset, even by clear, so a later add always has a higher seq.
     */
    private var seq = 0L
    private val map = HashMap<String, Entry>() // userId -> entry

    @Synchronized fun add(userId: String, name: String, now: Long) {
        // Re-adding the same userId replaces its entry, refreshing both its timestamp and its seq.
        map[userId] = Entry(name, now, ++seq)
    }

    @Synchronized fun remove(userId: String) {
        map.remove(userId)
    }

    /** Drop all entries. */
    @Synchronized fun clear() {
        map.clear()
    }

    /** Remove entries silent for at least the TTL. */
    @Synchronized fun expire(now: Long) {
        // The comparison is >=, so an entry added at 1000 is dropped by expire(21000).
        map.values.removeAll { now - it.at >= TTL_MS }
    }

    @get:Synchronized val isEmpty: Boolean get() = map.isEmpty()

    /** Name of the most recent talker by arrival order, or null if none. */
    @Synchronized fun currentName(): String? = map.values.maxByOrNull { it.seq }?.name

    /**
     * Earliest time an entry could lapse under the TTL rule, or null if idle.
     */
    @Synchronized fun nextExpiry(): Long? = map.values.minOfOrNull { it.at }?.plus(TTL_MS)

    companion object {
        const val TTL_MS = 20_000L
    }
}
