package com.zenmelin.driver

import io.livekit.android.room.Room

/**
 * Disconnects and releases the room, if any, ignoring failures.
 */
class DropRooms(private val room: Room?) {
    suspend operator fun invoke() {
        try {
            // A null room skips both calls; release follows only a successful disconnect.
            room?.disconnect(); room?.release()
        } catch (_: Exception) {
        }
    }
}
