package com.zenmelin.driver

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioPresets
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.sentry.SentryLevel
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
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
    val handler = AudioSwitchHandler(app).apply {
        audioMode = MEDIA.audioMode
        audioStreamType = MEDIA.audioStreamType
        audioAttributeUsageType = MEDIA.audioAttributes.usage
        audioAttributeContentType = MEDIA.audioAttributes.contentType
        // The first device in this list that is available wins.
        preferredDeviceList = listOf(
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.Speakerphone::class.java,
            AudioDevice.Earpiece::class.java,
        )
    }
    val options = AudioOptions(
        MEDIA,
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
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // All LiveKit / WebRTC calls run on one dedicated thread instead of the
    // shared Default pool.
    internal val rtc = Executors.newSingleThreadExecutor { r -> Thread(r, "voice-rtc").apply { isDaemon = true } }.asCoroutineDispatcher()

    internal var allRoom: Room? = null
    private var allWatchJob: Job? = null
    @Volatile internal var officeIds: List<String> = emptyList()

    val connected = MutableStateFlow(false)
    val talkingAll = MutableStateFlow(false)
    val talkingOffice = MutableStateFlow(false)
    val officeTalking = MutableStateFlow<String?>(null)
    val muted = MutableStateFlow(false)
    val reconnecting = MutableStateFlow(false)
    internal var reconnectingSince = 0L
    private var netCallback: ConnectivityManager.NetworkCallback? = null  // OS network-change watcher (nulled on teardown, so it is never registered twice)
    internal val wake = Channel<Unit>(Channel.CONFLATED)    // reconnectNow() → instant reconnect attempt, skipping the backoff sleep

    // Arguments of the last start(), so reconnectNow() can restart a supervisor that is no longer running.
    private var appContext: Context? = null
    private var voiceUrl: String? = null
    private var supervisor: Job? = null
    private var startArgs: Pair<Context, (Boolean) -> Api.VoiceTokens>? = null
    internal var teardown: Job? = null
    @Volatile internal var duplicateIdentityCooldownUntil = 0L
    @Volatile internal var pendingEviction = false
    internal const val MAX_TALK_MS = 15_000L
    private const val SELF_MUTE_WINDOW_MS = 3_000L
    private const val STALLED_AUDIO_GRACE_MS = 6_000L

    @Volatile internal var lastMicChangeAt = 0L
    @Volatile internal var connectedAtMs = 0L
    // When voice was first seen down. ensure() forces a fresh connection once it has stayed
    // down past a debounce while the OS reports a usable network.
    private var downSince = 0L
    // Last forced reconnect; at most one every 30 s so a flapping backend can't turn this
    // safety net into a tight token/reconnect loop.
    private var lastKick = 0L

    /** String resource explaining why push-to-talk can't be used right now, or null if it can. */
    fun pttProblem(context: Context): Int? {
        // Live video is reported before any relay or room state.
        if (VoiceRelay.videoLive) return R.string.voice_video_on
        if (VoiceRelay.isRelay(context)) return VoiceRelay.pttProblem(context)
        if (muted.value) return R.string.voice_muted_by_office
        return when (allRoom?.state) {
            Room.State.CONNECTED -> null
            Room.State.RECONNECTING, Room.State.CONNECTING ->
                if (hasNetwork(context)) R.string.voice_reconnecting else R.string.voice_no_internet
            else -> if (hasNetwork(context)) R.string.voice_not_connected_yet else R.string.voice_no_internet
        }
    }

    // An unknown network state counts as online.
    private fun hasNetwork(context: Context): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Missing capabilities count as offline.
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (e: Exception) {
        true
    }

    /** Exponential backoff capped at 5 s, plus jitter that never pushes it past the cap. */
    internal fun retryDelayMs(failures: Int): Long {
        // The shift is capped at 6 so a long failure streak can never overflow the shift.
        val base = minOf(1000L shl minOf(failures, 6), 5000L)
        // Worked example: failures 1 gives 2000 plus 0–800 ms, failures 2 gives 4000 plus 0–800,
        // and from 3 on the base is 5000 with no jitter room, so exactly 5 s. The +1 makes the
        // jitter bound inclusive.
        return base + Random.nextLong(0L, minOf(800L, 5000L - base) + 1L)
    }

    internal fun isStaleSessionRace(e: Exception): Boolean =
        e.message?.contains("could not restart participant", ignoreCase = true) == true

    /** Waits up to [ms]; true if woken early through [wake]. */
    internal suspend fun sleep(ms: Long): Boolean =
        withTimeoutOrNull(ms) { wake.receive(); true } ?: false

    fun reconnectNow() {
        if (VoiceRelay.active) { VoiceRelay.reconnectNow(); return }
        Telemetry.crumb("voice", "manual reconnect")
        // A healthy connection is kept; only the wake is sent.
        if (allRoom?.state != Room.State.CONNECTED) dropRooms()
        wake.trySend(Unit)
        if (supervisor?.isActive != true) {
            startArgs?.let { (context, fetchTokens) -> start(context, fetchTokens) }
        }
    }

    fun ensure(context: Context) {
        if (VoiceRelay.isRelay(context) || VoiceRelay.switching) { VoiceRelay.ensure(context); return }
        val app = context.applicationContext
        if (supervisor?.isActive != true) {
            Telemetry.event("voice supervisor was not running \u2014 restarted by tracking service", SentryLevel.WARNING)
            start(app, VoiceTokenFetcher(app))
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (connected.value) { downSince = 0L; return }
        // The first call only records the time; the 30 s debounce starts here.
        if (downSince == 0L) { downSince = now; return }
        // Needs 30 s down, 30 s since the last kick, and a usable network.
        if (now - downSince > 30_000L && now - lastKick > 30_000L && hasNetwork(app)) {
            lastKick = now
            Telemetry.event("voice down ${(now - downSince) / 1000}s with internet \u2014 forcing a fresh connection", SentryLevel.WARNING)
            reconnectNow()
        }
    }

    fun start(context: Context, fetchTokens: (Boolean) -> Api.VoiceTokens) {
        if (VoiceRelay.isRelay(context) || VoiceRelay.switching) { VoiceRelay.ensure(context); return }
        // Calling start again while the supervisor runs does nothing.
        if (supervisor?.isActive == true) return
        val app = context.applicationContext
        startArgs = app to fetchTokens
        watchNetwork(app)
        // Keeps one connection up: reconnects with backoff and rebuilds it when tokens get old.
        supervisor = scope.launch { runVoiceStartLoop(fetchTokens, app) }
    }

    private fun watchNetwork(app: Context) {
        if (netCallback != null) return
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = VoiceNetworkCallback()
        try {
            cm.registerDefaultNetworkCallback(cb)
            netCallback = cb
        } catch (e: Exception) {
        }
    }

    private fun unwatchNetwork() {
        val cb = netCallback ?: return
        // Cleared before unregistering, so a later watchNetwork can register again even if
        // unregistering throws.
        netCallback = null
        try {
            (appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(cb)
        } catch (e: Exception) {
        }
    }

    internal suspend fun connectOnce(app: Context, t: Api.VoiceTokens) {
        appContext = app
        PttTones.preload(app)
        voiceUrl = t.url
        officeIds = t.officeIds
        val room = LiveKit.create(app, LEAN_VOICE_OPTIONS, speakerOverrides(app))
        try {
            room.connect(t.url, t.allToken)
        } catch (e: Exception) {
            Telemetry.event("voice connect failed: ${e.javaClass.simpleName} ${e.message}", SentryLevel.ERROR)
            // NonCancellable lets the failed room still be disconnected and released if the
            // supervisor is cancelled mid-cleanup.
            withContext(rtc + NonCancellable) { ConnectOnceCleanup(room)() }
            throw e
        }
        // Must be assigned before watchRoom starts, because its Disconnected handler only acts
        // when allRoom is this room.
        allRoom = room
        allWatchJob = watchRoom(room)
        ensureAudible(app)
        connected.value = true
        connectedAtMs = SystemClock.elapsedRealtime()
        Telemetry.crumb("voice", "connected")
        primePersistentMic(room)
    }

    // Publishes the mic track once, then leaves it off until push-to-talk.
    private fun primePersistentMic(room: Room) {
        scope.launch(rtc) { PersistentMicPrimer(room)() }
    }

    private fun ensureAudible(app: Context) {
        try {
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                am.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7).toInt().coerceAtLeast(1),
                    0
                )
                Telemetry.crumb("voice", "media volume was 0, raised to 70%")
            }
        } catch (e: Exception) {
        }
    }

    internal fun dropRooms() {
        val room = allRoom
        // Cleared first so this room's own Disconnected event fails the allRoom === room check and
        // doesn't drop or wake a second time.
        allRoom = null
        allWatchJob?.cancel()
        allWatchJob = null
        connected.value = false
        talkingAll.value = false
        talkingOffice.value = false
        reconnecting.value = false
        reconnectingSince = 0L
        // Kept so the supervisor and afterTeardown can wait for this room to finish releasing
        // before a new one is built.
        teardown = scope.launch(rtc) {
            room?.disconnect()
            room?.release()
        }
    }

    internal fun talking(): Boolean = talkingAll.value || talkingOffice.value

    /** Last six characters of the participant's identity, or "?". */
    internal fun id6(p: Participant): String = p.identity?.value?.takeLast(6) ?: "?"

    private fun watchRoom(room: Room): Job {
        return scope.launch {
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
                        if (SystemClock.elapsedRealtime() - lastMicChangeAt < SELF_MUTE_WINDOW_MS) {
                            Telemetry.crumb("voice", "ignored own TrackMuted echo")
                            return@collect
                        }
                        setMuted(true)
                    }
                } else if (ev is RoomEvent.TrackUnmuted) {
                    if (ev.participant === room.localParticipant && !talking()) {
                        if (SystemClock.elapsedRealtime() - lastMicChangeAt < SELF_MUTE_WINDOW_MS) {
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
                                delay(STALLED_AUDIO_GRACE_MS)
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

    // Releases push-to-talk held longer than MAX_TALK_MS.
    private fun armTalkTimeout(on: Boolean, stop: () -> Unit) {
        // One timer is shared by ALL and office talk, so arming either one cancels the other's
        // pending release.
        talkTimeout?.cancel()
        talkTimeout = null
        if (on) talkTimeout = scope.launch { TalkTimeoutBlock(stop)() }
    }

    /** Push-to-talk on the ALL channel; forwarded to the relay while it is active. */
    fun talkAll(on: Boolean) {
        if (VoiceRelay.active) { VoiceRelay.talk("all", on); return }
        // Mute only blocks starting to talk; releasing is always allowed.
        if (on && muted.value) return
        armTalkTimeout(on, VoiceTalkAllOff)
        talkingAll.value = on
        scope.launch {
            setMic(allRoom, on, "ALL")
        }
    }

    private var talkTimeout: Job? = null

    internal suspend fun setMic(room: Room?, on: Boolean, tag: String) {
        if (room == null) return
        lastMicChangeAt = SystemClock.elapsedRealtime()
        try { withContext(rtc) { room.localParticipant.setMicrophoneEnabled(on) }
              // The ready tone plays only after the mic really turned on.
              if (on) appContext?.let { PttTones.ready(it) }
              Telemetry.crumb("voice", "PTT $tag mic ${if (on) "on" else "off"}") }
        catch (e: Exception) {
            if (on) PttTones.error()
            Telemetry.event("PTT $tag mic ${if (on) "on" else "off"} failed: ${e.javaClass.simpleName} ${e.message}")
        }
    }

    fun talkOffice(on: Boolean) {
        if (VoiceRelay.active) { VoiceRelay.talk("office", on); return }
        if (on && muted.value) return
        armTalkTimeout(on, VoiceTalkOfficeOff)
        talkingOffice.value = on
        scope.launch { talkOfficeMic(on) }
    }

    // If the office permissions can't be restored, the connection is rebuilt.
    internal suspend fun restoreAudience(room: Room) {
        try {
            withContext(rtc) { room.localParticipant.setTrackSubscriptionPermissions(true) }
        } catch (e: Exception) {
            Telemetry.event("office permission restore failed (${e.javaClass.simpleName}) \u2014 rebuilding the connection", SentryLevel.WARNING)
            // A failed permission restore drops the room, and the wake makes the supervisor
            // reconnect right away.
            dropRooms()
            wake.trySend(Unit)
        }
    }

    fun setMuted(m: Boolean) {
        // While relayed, the relay applies the mute.
        if (VoiceRelay.active) { VoiceRelay.setMuted(m); return }
        muted.value = m
        if (m) { talkAll(false); talkOffice(false) }
    }

    /** Run [block] only after any in-flight LiveKit teardown (queued onto rtc) has finished. */
    fun afterTeardown(block: () -> Unit) {
        // The block runs on the rtc thread, after the stored teardown job completes.
        scope.launch(rtc) {
            teardown?.join()
            block()
        }
    }

    fun disconnect() {
        if (VoiceRelay.active) { VoiceRelay.disconnect(); return }
        Telemetry.crumb("voice", "disconnect")
        // Cancelled first, so the supervisor can't reconnect after allRoom is cleared below.
        supervisor?.cancel()
        supervisor = null
        unwatchNetwork()
        val room = allRoom
        allRoom = null
        allWatchJob?.cancel()
        allWatchJob = null
        appContext = null
        voiceUrl = null
        officeIds = emptyList()
        connected.value = false
        talkingAll.value = false
        talkingOffice.value = false
        muted.value = false
        reconnecting.value = false
        reconnectingSince = 0L
        scope.launch(rtc) {
            room?.disconnect()
            room?.release()
        }
    }
}
