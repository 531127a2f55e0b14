package com.zenmelin.driver

import io.livekit.android.room.Room

// Disconnects and releases the room; a failure of either call is ignored
// and does not skip the other.
class ConnectOnceCleanup(private val room: Room) {
    suspend operator fun invoke() {
        try { room.disconnect() } catch (_: Exception) {}
        // Runs even when disconnect threw, so the room still gets released.
        try { room.release() } catch (_: Exception) {}
    }
}
