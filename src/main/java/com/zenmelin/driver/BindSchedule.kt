package com.zenmelin.driver

/**
 * The retry schedule after a `register` timeout: a run of quick sends at a
 * 500 ms pitch, then a pause -30 s after the first run, 5 min after later
 * ones.
 */
class BindSchedule {
    private var tries = 0
    private var failures = 0

    sealed class Step {
        class Send(val delayMs: Long) : Step()
        class Failed(val retryInMs: Long) : Step()
    }

    /** The next send. After [MAX_TRIES] send-attempts, reset and pause. */
    fun next(): Step {
        // The first ten calls each return a 500 ms send; the eleventh returns Failed and starts a
        // fresh run.
        if (tries < MAX_TRIES) {
            tries++
            return Step.Send(INTERVAL_MS)
        }
        tries = 0
        // The first Failed pauses 30 s, every later one 5 min, until bound() clears failures.
        val pause = if (failures == 0) FIRST_RETRY_MS else LATER_RETRY_MS
        failures++
        return Step.Failed(pause)
    }

    /** Bound -the cycle is over. */
    fun bound() {
        tries = 0
        failures = 0
    }

    companion object {
        const val MAX_TRIES = 10
        const val INTERVAL_MS = 500L
        const val FIRST_RETRY_MS = 30_000L
        const val LATER_RETRY_MS = 300_000L
    }
}
