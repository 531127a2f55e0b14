package com.zenmelin.driver

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.sentry.SentryLevel

// Publishes one mic track with the track disabled and its publication muted.
// Any failure is reported to telemetry instead of being thrown.
class PersistentMicPrimer(private val room: Room) {
    suspend operator fun invoke() {
        var pub: LocalTrackPublication? = null
        try {
            val participant = room.localParticipant
            val track = participant.createAudioTrack("mic")
            // Disabled before publishing so the track carries no audio from the start.
            track.enabled = false
            participant.publishAudioTrack(track)
            // A missing or non-local publication leaves pub null, and muting is then skipped
            // without error.
            pub = participant.getTrackPublication(Track.Source.MICROPHONE) as? LocalTrackPublication
            pub?.setMuted(true) // muted so nothing flows
            Telemetry.crumb("voice", "persistent mic published (muted)")
        } catch (e: Exception) {
            Telemetry.event("persistent mic publish failed: ${e.javaClass.simpleName} ${e.message}", SentryLevel.WARNING)
        }
    }
}
