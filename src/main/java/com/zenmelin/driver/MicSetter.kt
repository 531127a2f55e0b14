package com.zenmelin.driver

import io.livekit.android.room.participant.LocalParticipant

/**
 * Enables or disables the local participant's microphone.
 */
class MicSetter(private val participant: LocalParticipant, private val on: Boolean) {
    suspend operator fun invoke() {
        // The on flag is fixed at construction; toggling needs a new setter.
        participant.setMicrophoneEnabled(on)
    }
}
