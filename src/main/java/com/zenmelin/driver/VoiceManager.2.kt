package com.zenmelin.driver

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import io.livekit.android.LiveKit
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.sentry.SentryLevel
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

object VoiceManager {
    private const val TOKEN_REFRESH_MS = 4 * 60 * 60_000L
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
    private const val DUPLICATE_IDENTITY_COOLDOWN_MS = 15_000L
    private const val MAX_TALK_MS = 15_000L
    private const val SELF_MUTE_WINDOW_MS = 3_000L
    private const val STALE_SESSION_COOLDOWN_MS = 4_000L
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
            start(app) { fresh -> Api.voiceTokens(app, fresh) }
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
        supervisor = scope.launch {
            var failures = 0
            while (isActive) {
                if (allRoom == null) {
                    // Waits for the previous room's disconnect/release on rtc, so the old and new
                    // sessions don't overlap.
                    teardown?.join()
                    val cooldown = duplicateIdentityCooldownUntil - SystemClock.elapsedRealtime()
                    if (cooldown > 0) sleep(cooldown)
                    try {
                        // After any failure, fresh tokens are requested rather than reused ones.
                        val tokens = withContext(Dispatchers.IO) { fetchTokens(failures > 0) }
                        connectOnce(app, tokens)
                        failures = 0
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failures++
                        sleep(if (isStaleSessionRace(e)) STALE_SESSION_COOLDOWN_MS else retryDelayMs(failures))
                        continue
                    }
                }
                sleep(TOKEN_REFRESH_MS)
                // sleep may end early through wake, so the room is only rebuilt once it has really
                // been up 4 h; otherwise the loop just sleeps again.
                if (allRoom != null && SystemClock.elapsedRealtime() - connectedAtMs >= TOKEN_REFRESH_MS) dropRooms()
            }
        }
    }

    private fun watchNetwork(app: Context) {
        if (netCallback != null) return
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A new default network ends any backoff or refresh sleep immediately.
                wake.trySend(Unit)
            }
        }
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
            withContext(rtc + NonCancellable) {
                room.disconnect()
                room.release()
            }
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
        scope.launch(rtc) {
            try {
                // Enabling then disabling publishes the track now, so the first push-to-talk only
                // has to unmute.
                room.localParticipant.setMicrophoneEnabled(true)
                room.localParticipant.setMicrophoneEnabled(false)
            } catch (e: Exception) {
            }
        }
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

    private fun watchRoom(room: Room): Job = scope.launch {
        room.events.collect { event ->
            when (event) {
                is RoomEvent.Reconnecting -> {
                    reconnecting.value = true
                    reconnectingSince = SystemClock.elapsedRealtime()
                }
                is RoomEvent.Reconnected -> {
                    reconnecting.value = false
                    reconnectingSince = 0L
                }
                is RoomEvent.Disconnected -> {
                    if (event.reason == DisconnectReason.DUPLICATE_IDENTITY) {
                        // The cooldown is set even for a room that is no longer current; the next
                        // connect attempt waits it out.
                        duplicateIdentityCooldownUntil = SystemClock.elapsedRealtime() + DUPLICATE_IDENTITY_COOLDOWN_MS
                    }
                    // Events from a room already replaced or dropped are ignored.
                    if (allRoom === room) {
                        dropRooms()
                        wake.trySend(Unit)
                    }
                }
                else -> {}
            }
        }
    }

    // Releases push-to-talk held longer than MAX_TALK_MS.
    private fun armTalkTimeout(on: Boolean, stop: () -> Unit) {
        // One timer is shared by ALL and office talk, so arming either one cancels the other's
        // pending release.
        talkTimeout?.cancel()
        talkTimeout = null
        if (on) talkTimeout = scope.launch {
            delay(MAX_TALK_MS)
            stop()
        }
    }

    /** Push-to-talk on the ALL channel; forwarded to the relay while it is active. */
    fun talkAll(on: Boolean) {
        if (VoiceRelay.active) { VoiceRelay.talk("all", on); return }
        // Mute only blocks starting to talk; releasing is always allowed.
        if (on && muted.value) return
        armTalkTimeout(on) { talkAll(false) }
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
        armTalkTimeout(on) { talkOffice(false) }
        talkingOffice.value = on
        scope.launch {
            val room = allRoom ?: return@launch
            setMic(room, on, "Office Talk")
            if (!on) restoreAudience(room)
        }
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
