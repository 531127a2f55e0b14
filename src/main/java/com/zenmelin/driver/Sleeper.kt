package com.zenmelin.driver

// Suspends until a wake signal arrives on VoiceManager.wake, then reports true.
class Sleeper {
    suspend operator fun invoke(): Boolean {
        // Never returns false; if receive throws, the exception reaches the caller.
        VoiceManager.wake.receive()
        return true
    }
}
