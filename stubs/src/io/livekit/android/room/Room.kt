// Stand-in for the LiveKit Android SDK for running the app off-device: a room that checks what it
// is given, changes state and carries events, with no media behind it.
package io.livekit.android.room

import io.livekit.android.events.BroadcastEventBus
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import java.net.URI
import java.util.Base64
import org.json.JSONObject

class Room internal constructor() {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile var state: State = State.DISCONNECTED
        internal set
    val events = BroadcastEventBus<RoomEvent>()
    val localParticipant = LocalParticipant(this)

    private var key: Pair<String, String>? = null
    @Volatile private var released = false

    suspend fun connect(url: String, token: String) {
        check(!released) { "room was released" }
        check(state == State.DISCONNECTED) { "room is $state" }
        require(url.isNotBlank()) { "url is blank" }
        require(token.isNotBlank()) { "token is blank" }
        val uri = runCatching { URI(url.trim()) }.getOrNull()
        require(uri?.host != null && uri.scheme?.lowercase() in SCHEMES) { "not a ws/wss/http/https url: $url" }
        state = State.CONNECTING
        val identity = identityOf(token)
        val k = url.trim() to identity
        // One live session per identity and server: a newer one takes the place of the older.
        val older = synchronized(live) { live.put(k, this) }
        key = k
        older?.drop(DisconnectReason.DUPLICATE_IDENTITY)
        localParticipant.identity = Participant.Identity(identity)
        state = State.CONNECTED
    }

    fun disconnect() = drop(DisconnectReason.CLIENT_INITIATED)

    fun release() {
        disconnect()
        released = true
    }

    private fun drop(reason: DisconnectReason) {
        synchronized(live) {
            key?.let { if (live[it] === this) live.remove(it) }
            key = null
        }
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        localParticipant.unpublishAll()
        events.tryPostEvent(RoomEvent.Disconnected(this, reason))
    }

    private companion object {
        val SCHEMES = setOf("ws", "wss", "http", "https")
        val live = HashMap<Pair<String, String>, Room>()

        // A JWT's subject names the participant; any other token stands for itself.
        fun identityOf(token: String): String {
            val parts = token.split('.')
            if (parts.size == 3) {
                val sub = runCatching {
                    JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)).optString("sub")
                }.getOrNull()
                if (!sub.isNullOrEmpty()) return sub
            }
            return token
        }
    }
}
