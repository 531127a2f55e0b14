// Stand-in for the LiveKit Android SDK for running the app off-device: tracks and their
// publications, carrying state only.
package io.livekit.android.room.track

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant

abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO }
    enum class Source { MICROPHONE }
    enum class StreamState { ACTIVE, PAUSED }

    @Volatile var enabled: Boolean = true
    @Volatile var streamState: StreamState = StreamState.ACTIVE
        internal set
}

class LocalAudioTrack internal constructor(name: String) : Track(name, Kind.AUDIO)

open class TrackPublication(
    val name: String,
    val kind: Track.Kind,
    val source: Track.Source,
    val track: Track?,
    muted: Boolean = false,
) {
    // Not a var named muted: its setter would clash with LocalTrackPublication.setMuted.
    @Volatile internal var mutedNow = muted
    val muted: Boolean get() = mutedNow
}

class LocalTrackPublication internal constructor(
    track: LocalAudioTrack,
    source: Track.Source,
    private val participant: LocalParticipant,
    muted: Boolean,
) : TrackPublication(track.name, track.kind, source, track, muted) {

    /** A change mutes or unmutes the track and is announced on the room's events. */
    fun setMuted(muted: Boolean) {
        if (mutedNow == muted) return
        mutedNow = muted
        track?.enabled = !muted
        val room = participant.room
        room.events.tryPostEvent(
            if (muted) RoomEvent.TrackMuted(room, this, participant) else RoomEvent.TrackUnmuted(room, this, participant),
        )
    }
}
