package com.zenmelin.driver

import io.livekit.android.room.Room

/**
 * Disconnects and releases the room, if any, ignoring failures.
 */
class DisconnectRoom(private val room: Room?) {
    suspend operator fun invoke() {
        try {
            // One try covers both calls, so release runs only if disconnect returned normally.
            room?.disconnect(); room?.release()
        } catch (_: Exception) {}
    }
}
