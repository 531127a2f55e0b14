package com.zenmelin.driver

import io.sentry.SentryLevel
import kotlinx.coroutines.delay

// The 15-second PTT cap: after 15s, cut the transmission and play the error tone.
class TalkTimeoutBlock(private val stop: () -> Unit) {
    suspend operator fun invoke() {
        // Cancelling the coroutine during this wait skips both the tone and stop.
        delay(VoiceManager.MAX_TALK_MS)
        Telemetry.event("PTT time-out: transmission cut after 15s", SentryLevel.WARNING)
        PttTones.error()
        stop()
    }
}
