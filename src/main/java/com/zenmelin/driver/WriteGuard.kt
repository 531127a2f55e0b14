package com.zenmelin.driver

import java.util.concurrent.atomic.AtomicLong

/**
 * Generation counter: begin() hands out a token; finish() and claim()
 * succeed only if nothing else has advanced the generation since.
 */
class WriteGuard {
    private val gen = AtomicLong()
    fun begin(): Long = gen.incrementAndGet()
    /**
     * Only the first of finish or claim for a token succeeds, and a later begin() invalidates it.
     */
    fun finish(token: Long): Boolean = gen.compareAndSet(token, token + 1)
    fun claim(token: Long): Boolean = gen.compareAndSet(token, token + 1)
}
