package com.zenmelin.driver

import io.livekit.android.room.Room

/**
 * Allows all participants to subscribe to the local participant's tracks.
 */
class RestoreAudience(private val room: Room) {
    suspend operator fun invoke() {
        // Failures here are not caught and propagate to the caller.
        room.localParticipant.setTrackSubscriptionPermissions(true)
    }
}
