// Stand-in for the LiveKit Android SDK for running the app off-device: participants, the local one
// with a microphone and subscription permissions that change, and no media behind them.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.CopyOnWriteArrayList

open class Participant(identity: Identity? = null) {
    @JvmInline
    value class Identity(val value: String)

    @Volatile var identity: Identity? = identity
        internal set
    internal val publications = CopyOnWriteArrayList<TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications.firstOrNull { it.source == source }

    fun isMicrophoneEnabled(): Boolean = getTrackPublication(Track.Source.MICROPHONE)?.muted == false
}

class RemoteParticipant(identity: Identity? = null) : Participant(identity)

class LocalParticipant internal constructor(internal val room: Room) : Participant() {
    @Volatile var allParticipantsAllowed: Boolean = true
        private set
    @Volatile var trackPermissions: List<ParticipantTrackPermission> = emptyList()
        private set

    /** Publishes a microphone track on first use; after that only mutes or unmutes it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        val pub = getTrackPublication(Track.Source.MICROPHONE) as? LocalTrackPublication
            ?: if (enabled) publish(createAudioTrack("microphone"), muted = true) else return true
        pub.setMuted(!enabled)
        return true
    }

    fun setTrackSubscriptionPermissions(
        allParticipantsAllowed: Boolean,
        participantTrackPermissions: List<ParticipantTrackPermission> = emptyList(),
    ) {
        // Here the values are only stored. The SDK also sends them to the server, which applies
        // them to what other participants may subscribe to.
        this.allParticipantsAllowed = allParticipantsAllowed
        trackPermissions = participantTrackPermissions
    }

    fun createAudioTrack(name: String = ""): LocalAudioTrack = LocalAudioTrack(name)

    suspend fun publishAudioTrack(track: LocalAudioTrack) {
        publish(track, muted = false)
    }

    private fun publish(track: LocalAudioTrack, muted: Boolean): LocalTrackPublication {
        check(room.state == Room.State.CONNECTED) { "cannot publish while the room is ${room.state}" }
        val pub = LocalTrackPublication(track, Track.Source.MICROPHONE, this, muted)
        publications.add(pub)
        return pub
    }

    // A room that disconnects takes its published tracks with it.
    internal fun unpublishAll() = publications.clear()
}

data class ParticipantTrackPermission(
    val participantIdentity: String? = null,
    val participantSid: String? = null,
    val allTracksAllowed: Boolean = false,
)

enum class AudioPresets(val maxBitrate: Int) {
    TELEPHONE(12_000),
    MUSIC(32_000),
}

data class AudioTrackPublishDefaults(
    val audioBitrate: Int? = AudioPresets.MUSIC.maxBitrate,
    val dtx: Boolean = true,
    val red: Boolean = true,
)
