package com.zenmelin.driver

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioPresets
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.Track
import io.sentry.SentryLevel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import livekit.org.webrtc.audio.JavaAudioDeviceModule

// Telephone-grade publish bitrate with DTX on and RED off.
internal val LEAN_VOICE_OPTIONS = RoomOptions(
    audioTrackPublishDefaults = AudioTrackPublishDefaults(AudioPresets.TELEPHONE.maxBitrate, true, false),
)

/**
 * One media audio type is shared, so the handler and AudioOptions below use the same mode, stream
 * and attributes.
 */
private val MEDIA = AudioType.MediaAudioType()

// Plays voice as media audio, preferring headsets, then the loudspeaker over the earpiece.
internal fun speakerOverrides(app: Context): LiveKitOverrides {
    val type = MEDIA
    val handler = AudioSwitchHandler(app).apply {
        audioMode = type.audioMode
        audioStreamType = type.audioStreamType
        audioAttributeUsageType = type.audioAttributes.usage
        audioAttributeContentType = type.audioAttributes.contentType
        // The first device in this list that is available wins.
        preferredDeviceList = listOf(
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.Speakerphone::class.java,
            AudioDevice.Earpiece::class.java,
        )
    }
    val options = AudioOptions(
        type,
        handler,
        null,
        { b: JavaAudioDeviceModule.Builder -> b.setAudioSource(MediaRecorder.AudioSource.MIC) },
        true,
    )
    return LiveKitOverrides(audioOptions = options)
}

/**
 * App-wide walkie-talkie on LiveKit.
 */
object VoiceManager {

    private fun watchRoom(room: Room) {
        scope.launch {
            // This starts empty, so the first non-empty remote set is always logged. When everyone
            // goes quiet, this only resets, with no crumb.
            var lastHeard = ""
            room.events.events.collect { ev ->
                // Presence: a quiet trail in the crash breadcrumbs only.
                if (ev is RoomEvent.TrackSubscribed)
                    Telemetry.crumb("rx", "subscribed ${id6(ev.participant)} \"${ev.publication.name}\" muted=${ev.publication.muted}")
                else if (ev is RoomEvent.TrackUnsubscribed)
                    Telemetry.crumb("rx", "UNsubscribed ${id6(ev.participant)} \"${ev.publications.name}\"")
                else if (ev is RoomEvent.TrackUnmuted) {
                    if (ev.participant !== room.localParticipant)
                        Telemetry.crumb("rx", "remote unmuted ${id6(ev.participant)}")
                }
                else if (ev is RoomEvent.TrackMuted) {
                    if (ev.participant !== room.localParticipant)
                        Telemetry.crumb("rx", "remote muted ${id6(ev.participant)}")
                }
                // Stream state changes, to spot audio that is subscribed but not flowing.
                else if (ev is RoomEvent.TrackStreamStateChanged)
                    Telemetry.crumb("rx", "stream ${ev.trackPublication.name} -> ${ev.streamState}")
                // WHO IS HEARD — one breadcrumb per change, naming the remote voices currently coming through.
                else if (ev is RoomEvent.ActiveSpeakersChanged) {
                    // Only a change in the remote set is logged. Speakers [local, A, B] give
                    // "A,B", and the same list arriving again logs nothing.
                    ev.speakers
                        .filter { p -> p !== room.localParticipant }
                        .joinToString(",") { id6(it) }
                        .let { heard ->
                            if (heard != lastHeard) {
                                lastHeard = heard
                                // Silence still updates lastHeard, so the same voices returning
                                // are logged again.
                                if (heard.isNotEmpty()) Telemetry.crumb("rx", "HEARING $heard")
                            }
                        }
                }
                // This chain runs separately from the breadcrumb chain above, so a mute event is
                // logged there and can also be acted on here. This chain only acts on the local
                // participant's events.
                if (ev is RoomEvent.TrackMuted) {
                    if (ev.participant === room.localParticipant && talking()) {
                        // Echo suppression: a mute event within 3s of our own mic change is
                        // taken as the echo of that change and ignored.
                        if (SystemClock.elapsedRealtime() - lastMicChangeAt < 3000L) {
                            Telemetry.crumb("voice", "ignored own TrackMuted echo")
                            return@collect
                        }
                        setMuted(true)
                    }
                } else if (ev is RoomEvent.TrackUnmuted) {
                    if (ev.participant === room.localParticipant && !talking()) {
                        if (SystemClock.elapsedRealtime() - lastMicChangeAt < 3000L) {
                            Telemetry.crumb("voice", "ignored own TrackUnmuted echo")
                            return@collect
                        }
                        Telemetry.event("mic unmuted without PTT — forcing it off", SentryLevel.WARNING)
                        // This runs in its own coroutine so the collector keeps draining room
                        // events while the mic is switched off.
                        scope.launch { setMic(room, false, "guard") }
                    }
                } else if (ev is RoomEvent.Reconnecting) {
                    // The room is trying to reconnect — surface the reconnecting state.
                    if (room === allRoom) reconnecting.value = true
                } else if (ev is RoomEvent.Reconnected) {
                    if (room === allRoom) {
                        // After a reconnect, tear down and reconnect fresh rather than
                        // keep the resumed session.
                        Telemetry.crumb("voice", "room reconnected — rebuilding the connection")
                        // The rooms are dropped before the wake, so the loop never sees the old
                        // room still in place.
                        dropRooms()          // tear down the rooms
                        wake.trySend(Unit)   // wake the loop to redial
                    }
                } else if (ev is RoomEvent.TrackStreamStateChanged) {
                    // When this room's audio track pauses and is still paused 6s later,
                    // rebuild the connection.
                    if (room === allRoom
                        && ev.trackPublication.kind == Track.Kind.AUDIO) {
                        // The publication is captured so the delayed check reads this same track's
                        // state at that moment.
                        val pub = ev.trackPublication
                        if (ev.streamState == Track.StreamState.PAUSED) {
                            Telemetry.crumb("voice", "audio track paused — watching for stall")
                            scope.launch {
                                delay(6000L)
                                // Everything is rechecked after the delay. A resume, a new room,
                                // or a room that is not CONNECTED cancels the rebuild.
                                if (room === allRoom && room.state == Room.State.CONNECTED
                                    && pub.track?.streamState == Track.StreamState.PAUSED) {
                                    Telemetry.event("voice audio track stalled (PAUSED) 6s — rebuilding the connection", SentryLevel.WARNING)
                                    dropRooms()
                                    wake.trySend(Unit)
                                }
                            }
                        }
                    }
                } else if (ev is RoomEvent.Disconnected) {
                    // A removal is honoured from any room, not only the current ALL room.
                    if (ev.reason == DisconnectReason.PARTICIPANT_REMOVED) {
                        // The office removed this driver from the voice room — drop everything
                        // and stay disconnected.
                        Telemetry.event("driver kicked from voice room by office", SentryLevel.INFO)
                        disconnect()
                    } else if (room === allRoom) {
                        // Only a drop of the current ALL room counts; a belated event from an
                        // older room is ignored.
                        if (ev.reason == DisconnectReason.DUPLICATE_IDENTITY) {
                            // Another live session holds this identity — back off instead of
                            // re-dialing right away.
                            Telemetry.event("voice room dropped: DUPLICATE_IDENTITY — another session is live, backing off", SentryLevel.WARNING)
                            // The cooldown is measured from now on the monotonic clock and lasts
                            // 15s.
                            duplicateIdentityCooldownUntil = SystemClock.elapsedRealtime() + 15_000L
                            pendingEviction = true
                        } else {
                            Telemetry.event("voice room dropped: ${ev.reason}", SentryLevel.WARNING)
                        }
                        dropRooms()   // tear down the dead rooms, let the loop reconnect in the background
                    }
                }
            }
        }
    }
}
