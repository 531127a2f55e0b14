package com.zenmelin.driver

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.zenmelin.driver.RxFrameRouter.Companion.NO_BID
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.socket.client.Ack
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque

/**
 * Push-to-talk over the voice socket. Outgoing audio is captured, Opus-encoded and
 * sent as frames over UDP or TCP; incoming bursts are decoded per talker and mixed
 * into a single AudioTrack.
 */
object VoiceRelay {

    /**
     * 20000 bit/s over a 20 ms frame averages 400 bits, or 50 bytes per packet.
     */
    const val BITRATE = 20000
    const val FLUSH_BURST_FRAMES = 50
    /**
     * Pacing at 16 ms is faster than the 20 ms capture rate, so a backlog shrinks even while the
     * key is held.
     */
    const val FLUSH_FRAME_MS = 16L
    const val FRAME_MS = 20L
    /**
     * 16000 Hz × 20 ms = 320 samples per frame.
     */
    const val FRAME_SAMPLES = 320
    const val MAX_ENCODE_FAILURES = 5
    const val MAX_PACKET_BYTES = 275
    const val MAX_QUEUE_FRAMES = 125  // ~2.5 s cap, bounds latency after a stall
    private const val MAX_TRACK_RECREATES = 3
    const val PLC_MAX_FRAMES = 5
    const val PREACK_MAX_FRAMES = 500
    const val PREBUFFER_FRAMES = 6    // 120 ms before playback starts
    const val RECENT_FRAMES = 100
    const val SAMPLE_RATE = 16000
    const val START_ACK_TIMEOUT_MS = 10000L
    const val TONE_GUARD_MS = 60L
    private const val TRACK_RETRY_MS = 1000L
    const val USE_AGC = true
    const val USE_VBR = true
    const val WARMUP_FRAMES = 100
    private const val WRITE_WATCHDOG_MS = 500L

    @Volatile var active = false
        internal set

    /** Application context handed in by ensure(). */
    @Volatile internal var appContext: Context? = null

    internal val main = Handler(Looper.getMainLooper())

    val connected: MutableStateFlow<Boolean> = VoiceManager.connected
    val talkingAll: MutableStateFlow<Boolean> = VoiceManager.talkingAll
    val talkingOffice: MutableStateFlow<Boolean> = VoiceManager.talkingOffice
    val muted: MutableStateFlow<Boolean> = VoiceManager.muted

    /** Single-floor mode, set by onEngine from the floor field of voice:engine. */
    @Volatile var singleFloor = false
        private set

    /** Name of the office user talking right now, null when none. */
    val officeTalking: MutableStateFlow<String?> = VoiceManager.officeTalking
    private val officeTalkers = OfficeTalkers()

    private val halfDuplex = HalfDuplexGate()

    /** Publishes the current office talker and schedules the next expiry. */
    private fun refreshOfficeTalking() {
        main.removeCallbacks(officeExpiry)
        val now = SystemClock.elapsedRealtime()
        officeTalkers.expire(now)
        officeTalking.value = officeTalkers.currentName()
        officeTalkers.nextExpiry()?.let { at ->
            main.postDelayed(officeExpiry, (at - SystemClock.elapsedRealtime()).coerceAtLeast(50L))
        }
    }

    private fun clearOfficeTalking() {
        main.post {
            officeTalkers.clear()
            main.removeCallbacks(officeExpiry)
            officeTalking.value = null
        }
    }

    private val officeExpiry = Runnable { main.post { refreshOfficeTalking() } }

    fun onOfficeTalking(args: Array<Any>) {
        if (!active || videoLive) return
        val o = args.getOrNull(0) as? JSONObject ?: return
        val id = o.optString("userId")
        if (id.isEmpty()) return
        // A fixed fallback label is shown when the push has no name.
        val name = o.optString("name").ifEmpty { "\u0627\u0644\u0645\u0643\u062a\u0628" }
        Telemetry.crumb("rx", "office talking $name")
        main.post {
            // Video may have started between the socket callback and this post, so the check is
            // repeated on main.
            if (videoLive) return@post
            officeTalkers.add(id, name, SystemClock.elapsedRealtime())
            refreshOfficeTalking()
        }
    }

    fun onOfficeStopped(args: Array<Any>) {
        if (!active || videoLive) return
        val id = (args.getOrNull(0) as? JSONObject)?.optString("userId").orEmpty()
        if (id.isEmpty()) return
        Telemetry.crumb("rx", "office stopped")
        main.post {
            officeTalkers.remove(id)
            refreshOfficeTalking()
        }
    }

    fun isRelay(context: Context): Boolean {
        // During an engine switch the current state stands.
        if (switching) return active
        active = Prefs.voiceEngine(context) == "relay"
        return active
    }

    /** Reads the engine choice from Prefs. */
    fun configure(context: Context) {
        isRelay(context)
    }

    private fun ctx(): Context? = appContext ?: LocationService.getInstance()?.applicationContext

    private fun socket(): Socket? = LocationService.getInstance()?.voiceSocket()

    internal fun socketUp(): Boolean {
        val s = socket()
        return s != null && s.connected()
    }

    // ---------------------------------------------------------------------------
    // Thread model. Mic, codec and socket are never touched on the main thread.
    //
    //   txExec    capture loop and encoding; it owns the encoder.
    //   rxExec    frame arrival, routing and decoding.
    //   flushExec paces the backlog that built up before the start ack.
    //   mixExec   mixes and writes the playback track.
    //   main      talk()/setMuted(), press state and UI flags.
    // ---------------------------------------------------------------------------
    private val txExec = Executors.newSingleThreadExecutor { r -> Thread(r, "voice-tx").apply { isDaemon = true; priority = Thread.MAX_PRIORITY } }
    private val rxExec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "voice-rx").apply { isDaemon = true; priority = Thread.MAX_PRIORITY } }
    private val flushExec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "voice-flush").apply { isDaemon = true; priority = Thread.MAX_PRIORITY } }

    @Volatile private var warmed = false
    /** Packets encoded during warm-up, decoded once afterwards to warm a decoder. */
    private val warmPackets = ArrayList<ByteArray>()

    private class Tx(val target: String) {
        val seq = AtomicInteger(0)
        /** Burst id from the start ack, NO_BID until then. */
        @Volatile var bid = NO_BID
        /** Set when the server accepted voice:start. */
        var acked = false
        /** Frames captured before the ack or behind a paced backlog. */
        val pending = ArrayDeque<ByteArray>()
        /** The press ended while the ack or the backlog was still outstanding. */
        var released = false
        /** Released by the key, so a re-press of the same target continues this burst. */
        var releasedByKey = false
        /** Sending the backlog after the ack; with endAfterFlush, voice:end follows the last frame. */
        var flushing = false
        var endAfterFlush = false
        var preackDropped = 0
        /** Set on release or teardown. The capture loop checks it after every read. */
        @Volatile var stop = false
        /** Window of our own tone; frames captured inside it are not sent. */
        @Volatile var toneFrom = 0L
        @Volatile var toneUntil = 0L
        /** Recent frames kept for the TCP resend. */
        val recent = ArrayDeque<Pair<Int, ByteArray>>()
        @Volatile var viaUdp = false
    }
    private var cur: Tx? = null

    /** One incoming burst: decoder, jitter queue and counters. */
    private class Rx(val from: String) {
        val dec = OpusDecoder(SAMPLE_RATE, 1)
        val q = ConcurrentLinkedQueue<ShortArray>()
        val finished = AtomicBoolean(false)
        @Volatile var playing = false
        /** Set by closeRx; the burst is finished once its queue has played out. */
        @Volatile var closing = false
        @Volatile var whyClosed: String? = null
        var lastSeq = -1
        val depth = AtomicInteger(0)
        /** Samples written to the track for this burst. */
        val played = AtomicLong(0)
        var rebuffers = 0
        var frames = 0
        val beganAt: Long = SystemClock.elapsedRealtime()
        @Volatile var lastFrameAt: Long = beganAt
        @Volatile var receivedAny = false
        /** A short decode is logged once per burst. */
        var shortDecodeLogged = false
        /** Burst id the frames belong to, NO_BID if unknown. */
        var bid = NO_BID
        val viaUdp = AtomicInteger(0)
        val viaTcp = AtomicInteger(0)
        val dups = AtomicInteger(0)
    }
    private val rxs = ConcurrentHashMap<String, Rx>()
    /** Replaced bursts that still have queued audio to play out. */
    private val draining = CopyOnWriteArrayList<Rx>()

    private val router = RxFrameRouter()
    private fun deliver(f: RxFrameRouter.Frame) {
        val from = f.from
        val bid = f.bid
        val seq = f.seq.toInt()
        val data = f.data
        var r = rxs[from]
        // A frame for a sender with no burst opens one on the spot, so audio is not lost when
        // voice:burst_start arrived late or not at all.
        if (r == null) {
            beginRx(from, "resync")
            r = rxs[from] ?: return
            r.bid = bid
        }
        // A closing burst takes no more frames.
        if (r.closing) return
        // A frame of another burst id replaces the current burst.
        if (r.bid != NO_BID && bid != NO_BID && r.bid != bid) {
            closeRx(r, "resync", forgetRouter = false)
            beginRx(from, "resync")
            val n = rxs[from] ?: return
            n.bid = bid
            deliver(f)
            return
        }
        if (r.bid == NO_BID) r.bid = bid
        // A frame with no seq (-1) skips this check and is always decoded.
        if (seq >= 0 && seq <= r.lastSeq) return  // arrived via both paths: the first one wins
        (if (f.via == RxFrameRouter.Via.UDP) r.viaUdp else r.viaTcp).incrementAndGet()
        r.lastFrameAt = SystemClock.elapsedRealtime()
        r.receivedAny = true

        // Short gaps are filled with loss concealment before the packet itself is decoded.
        try {
            // The gap is counted in frames. If lastSeq is 10 and seq is 14, three concealed frames
            // go in first. A gap over PLC_MAX_FRAMES gets no concealment, and the packet is
            // decoded straight after the hole.
            val gap = if (r.lastSeq < 0) 0 else (seq - r.lastSeq - 1)
            if (gap in 1..PLC_MAX_FRAMES) {
                repeat(gap) { decodeInto(r, null)?.let { enqueue(r, it) } }
            }
            r.lastSeq = seq
            decodeInto(r, data)?.let {
                enqueue(r, it)
                r.frames += 1
            }
        } catch (t: Throwable) {
            // a bad packet must not end the burst, drop it and keep listening
            Telemetry.crumb("rx", "decode failed ${t.javaClass.simpleName}")
        }
    }

    private fun onBurstStartRx(bid: Int, from: String) {
        // The current burst is kept only when the router already holds this very bid;
        // anything else starts a fresh one.
        val have = router.currentBid(from)
        // Only the bid in the router for this sender and a matching Rx keep the burst. An unknown
        // bid (NO_BID) always starts afresh.
        val r = if (bid != NO_BID && have == bid) rxs[from] else null
        if (r == null || r.closing) {
            rxs[from]?.let { closeRx(it, "resync") }
            beginRx(from, "burst")
            rxs[from]?.bid = bid
        }
        // Frames the router held for this burst.
        router.onBurstStart(from, bid).forEach { deliver(it) }
    }

    // ---------------------------------------------------------------------------
    fun ensure(context: Context) {
        appContext = context.applicationContext
        // While a switch is in flight, the engine choice is not reread.
        if (!switching) configure(context)
        if (active) warmUp()
    }

    private var encoder: OpusEncoder? = null

    internal fun warmUp() {
        if (warmed) return
        // The flag is set before the work is queued, so repeated calls queue only one warm-up. A
        // failure clears it so a later call retries.
        warmed = true
        txExec.execute {
            try {
                val t0 = SystemClock.elapsedRealtime()
                // Encode varied packets, then feed them to a fresh decoder on rxExec.
                val pcm = ShortArray(FRAME_SAMPLES)
                val packet = ByteArray(MAX_PACKET_BYTES)
                var p = 0.0
                // 100 frames of 20 ms is 2 s of synthetic speech-like signal.
                repeat(WARMUP_FRAMES) { n ->    // 2 s
                    for (i in pcm.indices) {
                        p += 0.05 + (n % 7) * 0.004
                        pcm[i] = ((kotlin.math.sin(p) * 6000) + ((i * 31 + n * 17) % 400)).toInt().toShort()
                    }
                    warmPackets.add(encodeFrame(pcm, packet))
                }
                // The encoder keeps state from the warm-up signal, so it is reset before the first
                // real press.
                resetEncoder()
                val packets = ArrayList(warmPackets)
                warmPackets.clear()
                rxExec.execute {
                    val pcmOut = ShortArray(FRAME_SAMPLES)
                    try {
                        val d = OpusDecoder(SAMPLE_RATE, 1)
                        for (pkt in packets) decodeFrame(d, pkt, pcmOut)
                    } catch (_: Throwable) {}
                }
                Telemetry.crumb("tx", "codec warm ${SystemClock.elapsedRealtime() - t0}ms complexity=${complexity().level}")
            } catch (t: Throwable) {
                warmed = false
                Telemetry.crumb("tx", "warm-up failed ${t.javaClass.simpleName}")
            }
        }
    }

    // --- Adaptive encoder complexity -------------------------------------------------
    // EncoderComplexity lowers the level when encoding gets too slow; the level is
    // kept in Prefs so the next session starts there.
    private var complexityCtl: EncoderComplexity? = null

    /**
     * Without a context, the level starts at 5. The controller is created once and kept.
     */
    private fun complexity(): EncoderComplexity =
        complexityCtl ?: EncoderComplexity(ctx()?.let { Prefs.encoderComplexity(it) } ?: 5)
            .also { complexityCtl = it }

    private fun newEncoder(): OpusEncoder {
        val e = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        e.setBitrate(BITRATE)
        e.setComplexity(complexity().level)
        e.setUseVBR(USE_VBR)
        return e
    }

    /** Encodes one frame into the scratch buffer and returns a copy of the packet. */
    private fun encodeFrame(pcm: ShortArray, packet: ByteArray): ByteArray {
        val n = (encoder ?: newEncoder().also { encoder = it })
            .encode(pcm, 0, FRAME_SAMPLES, packet, 0, packet.size)
        return packet.copyOf(n)
    }

    private fun resetEncoder() { encoder?.resetState() }

    /** Drops the encoder after a native assert; the next frame builds a new one. */
    private fun dropEncoder() { encoder = null }

    private fun decodeFrame(dec: OpusDecoder, packet: ByteArray?, out: ShortArray): Int =
        if (packet == null) dec.decode(null, 0, 0, out, 0, FRAME_SAMPLES, false)
        else dec.decode(packet, 0, packet.size, out, 0, FRAME_SAMPLES, false)

    // ---------------------------------------------------------------------------
    /** Why a press would be refused right now, or null when it can go ahead. */
    fun pttProblem(context: Context): Int? = when {
        // Video and mute come first, so the message names the block the user can act on before any
        // network state.
        videoLive -> R.string.voice_video_on
        muted.value -> R.string.voice_muted_by_office
        socketUp() -> null
        hasNetwork(context) -> R.string.voice_not_connected_yet
        else -> R.string.voice_no_internet
    }

    /**
     * If capability lookup throws, the network counts as present, so the user sees
     * not-connected-yet rather than no-internet.
     */
    private fun hasNetwork(context: Context): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    } catch (_: Exception) { true }

    fun reconnectNow() {
        Telemetry.crumb("voice", "manual reconnect (relay)")
        main.post { LocationService.getInstance()?.reconnect() }
    }

    fun setMuted(m: Boolean) {
        muted.value = m
        if (m) {
            talk("all", false)
            talk("office", false)
            // Incoming bursts are closed on rxExec, where all Rx state changes.
            rxExec.execute { endAllRx("blocked") }
        }
    }

    fun disconnect() {
        singleFloor = false
        halfDuplex.reset()
        main.post {
            // A released press still waiting for its ack is dropped. A live one is finished
            // without voice:end, since the socket is going away.
            cur?.let { if (it.released) dropPress(it, "disconnect") else finishTx(it, "disconnect", sendEnd = false) }
        }
        rxExec.execute { endAllRx("disconnect") }
        stopMixer()
        active = false
        connected.value = false
        talkingAll.value = false
        talkingOffice.value = false
        muted.value = false
        clearOfficeTalking()
    }

    // --- Radio block while video is live -------------------------------------------
    @Volatile var videoLive = false
        private set

    /** Enters video mode and returns a latch that counts down twice: once the current
     *  press is ended or dropped and the capture thread has passed it, and once every
     *  burst is dropped and the mixer thread has passed its stop. */
    fun enterVideo(): CountDownLatch {
        // One count comes from the TX side and one from the RX side. A caller waiting for zero
        // knows that capture and playback have both stopped.
        val done = CountDownLatch(2)
        videoLive = true
        FlightRecorder.record("video.radio", "off (press ended, rx dropped, mixer stopped)")

        // An acked live press ends normally; any other press is dropped and ended at once.
        val txIdle = Runnable {
            cur?.let {
                if (!it.released && synchronized(it) { it.acked }) finishTx(it, "video", sendEnd = true)
                else {
                    dropPress(it, "video")
                    sendEndNow(it)
                }
            }
            // Runs after the capture loop on txExec has returned.
            txExec.execute { done.countDown() }
        }
        // On main the press is settled at once, otherwise on the next main turn. Either way cur is
        // read only on main.
        if (Looper.myLooper() == Looper.getMainLooper()) txIdle.run() else main.post(txIdle)

        rxExec.execute {
            dropAllRx("video")
            stopMixer()
            // Runs after the mixer loop on mixExec has returned.
            mixExec.execute { done.countDown() }
        }
        clearOfficeTalking()
        return done
    }

    fun exitVideo() {
        if (!videoLive) return
        videoLive = false
        FlightRecorder.record("video.radio", "on")
    }

    /** Drops every burst together with its queued audio. */
    private fun dropAllRx(why: String) {
        // A snapshot list is iterated, so finishRx may remove bursts from rxs and draining during
        // the loop.
        for (r in rxs.values + draining) {
            // With the queue emptied first, closeRx admits nothing and the burst finishes at once.
            // The second finishRx is then a no-op.
            r.q.clear(); r.depth.set(0); closeRx(r, why); finishRx(r)
        }
        router.forgetAll()
    }

    // Engine switch between relay and LiveKit.
    @Volatile var switching = false
        internal set
    internal var pendingEngine: String? = null   // latest requested engine, null when settled

    fun onEngine(context: Context, args: Array<Any>) {
        val o = args.getOrNull(0) as? JSONObject
        // An unknown engine returns before the floor field is read, so the floor mode stays as it
        // was.
        val engine = when (o?.optString("engine")) { "relay" -> "relay"; "livekit" -> "livekit"; else -> return }
        // The floor mode rides the same voice:engine push.
        val mode = if (o?.has("floor") == true) o.optString("floor") else null
        val single = engine == "relay" && FloorMode.isSingle(mode)
        if (single != singleFloor) {
            singleFloor = single
            Telemetry.crumb("voice", if (single) "floor single (v3)" else "floor multi (v2)")
        }
        val app = context.applicationContext
        main.post {
            // A repeated push for the engine already requested is ignored.
            val was = pendingEngine ?: Prefs.voiceEngine(app)
            if (engine == was) return@post
            pendingEngine = engine
            Telemetry.crumb("voice", if (engine == "relay") "engine livekit->relay" else "engine relay->livekit")
            if (engine == "livekit") toLiveKit(app) else toRelay(app)
        }
    }

    private fun toLiveKit(app: Context) {
        switching = true
        // An acked live press ends normally; any other press is dropped and ended at once.
        cur?.let {
            if (!it.released && synchronized(it) { it.acked }) finishTx(it, "engine switch", sendEnd = true)
            else {
                dropPress(it, "engine switch")
                sendEndNow(it)
            }
        }
        rxExec.execute { endAllRx("engine switch") }
        stopMixer()
        // After the capture loop has returned, hand over to LiveKit on main.
        txExec.execute { main.post {
            active = false
            clearOfficeTalking()
            Prefs.setVoiceEngine(app, "livekit")
            connected.value = false
            talkingAll.value = false
            talkingOffice.value = false
            switching = false
            pendingEngine = null
            if (Prefs.hasFeature(app, "ptt_sos") && Prefs.token(app).isNotEmpty()) {
                VoiceManager.ensure(app)
            }
        }}
    }

    private fun toRelay(app: Context) {
        switching = true
        VoiceManager.talkAll(false)
        VoiceManager.talkOffice(false)
        VoiceManager.disconnect()
        VoiceManager.afterTeardown(FinishSwitchToRelay(app))
    }

    fun onSocketState(up: Boolean) {
        if (!active) return
        connected.value = up
        if (!up) clearOfficeTalking()
        if (!up) {
            // A live press cannot continue on a dead socket.
            main.post {
                cur?.let {
                    Telemetry.crumb("tx", "talk cut: socket down")
                    if (it.released) dropPress(it, "socket down") else finishTx(it, "socket down", sendEnd = false)
                    PttTones.error()
                }
            }
            rxExec.execute { endAllRx("socket down") }
        }
    }

    /** Marks a tone of our own; the capture loop does not send frames overlapping
     *  the window (tone length plus TONE_GUARD_MS). */
    private fun markTone(tx: Tx, toneMs: Long) {
        val now = SystemClock.elapsedRealtime()
        // The start moves only once the previous window has ended. A window still open is extended
        // from its original start.
        if (now >= tx.toneUntil) tx.toneFrom = now
        // Overlapping tones extend one window. A 340 ms tone at 1000 sets 1000..1400. Another at
        // 1200 moves the end to 1600 and keeps the start at 1000.
        tx.toneUntil = maxOf(tx.toneUntil, now + toneMs + TONE_GUARD_MS)
    }

    /** Marks a tone played on this phone during a press. */
    fun markOwnTone(toneMs: Long) { cur?.let { markTone(it, toneMs) } }

    // ---------------------------------------------------------------------------
    // TX. Press state changes on main; capture and sending run on workers.
    private fun flag(target: String, v: Boolean) {
        if (target == "office") talkingOffice.value = v else talkingAll.value = v
    }

    fun talk(target: String, on: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { talk(target, on) }; return }
        if (on) press(target)
        else cur?.takeIf { it.target == target }?.let {
            it.releasedByKey = true
            finishTx(it, "release", sendEnd = true)
        }
    }

    private fun press(target: String) {
        if (muted.value) return
        if (videoLive) { Telemetry.crumb("tx", "refused video live"); PttTones.error(); return }
        if (switching) { Telemetry.crumb("tx", "refused switching engine"); PttTones.error(); return }
        cur?.let {
            // A second press while one is live is ignored.
            if (!it.released) return
            // The previous press still waits for its ack: the same key on the same
            // target continues that burst, anything else is refused.
            if (it.releasedByKey && it.target == target) reviveReleased(it)
            else { Telemetry.crumb("tx", "refused previous press still awaiting its ack"); PttTones.busy() }
            return
        }
        val s = socket() ?: run { Telemetry.crumb("tx", "refused no socket"); PttTones.error(); return }
        if (!socketUp()) { Telemetry.crumb("tx", "refused no socket"); PttTones.error(); return }
        if (halfDuplex.refuses(singleFloor, anyPlaying(), SystemClock.elapsedRealtime())) {
            Telemetry.crumb("tx", "refused busy (audible)")
            PttTones.busy()
            return
        }

        // Capture starts right away; frames are buffered until the start ack.
        val tx = Tx(target).also { cur = it }
        tx.viaUdp = VoiceUdp.isUp()
        VoiceUdp.setTransmitting(true)
        Telemetry.crumb("tx", "tx start target=$target via=${if (tx.viaUdp) "udp" else "tcp"}")
        flag(target, true)
        // 340 ms plus TONE_GUARD_MS means about 400 ms of captured frames are not sent.
        ctx()?.let { markTone(tx, PttTones.READY_MS.toLong()); PttTones.ready(it) }
        txExec.execute { captureLoop(tx) }

        // Whichever comes first, the ack or the timeout, decides the press.
        val answered = AtomicBoolean(false)
        val timeout = Runnable {
            if (!answered.compareAndSet(false, true)) return@Runnable
            Telemetry.crumb("tx", "refused timeout (no ack in ${START_ACK_TIMEOUT_MS}ms)")
            // The press may have been replaced or ended meanwhile. Only the press this timeout
            // belongs to is dropped.
            if (cur === tx) { dropPress(tx, "no ack"); PttTones.error(); sendEndNow(tx) }
        }
        main.postDelayed(timeout, START_ACK_TIMEOUT_MS)
        val emitAt = SystemClock.elapsedRealtime()
        try {
            val body = JSONObject().put("v", 1).put("target", target).put("rate", SAMPLE_RATE)
            val ack = Ack { a ->
                main.post {
                    if (!answered.compareAndSet(false, true)) return@post
                    main.removeCallbacks(timeout)
                    onStartAck(tx, a.getOrNull(0) as? JSONObject, SystemClock.elapsedRealtime() - emitAt)
                }
            }
            s.emit("voice:start", body, ack)
        } catch (e: Exception) {
            // A failed emit settles the press, so neither a stray ack nor the timeout acts on it
            // later.
            answered.set(true)
            main.removeCallbacks(timeout)
            Telemetry.crumb("tx", "refused emit ${e.javaClass.simpleName}")
            dropPress(tx, "emit failed"); PttTones.error()
        }
    }

    /** A re-press of the same target before the ack continues the same burst. */
    private fun reviveReleased(tx: Tx) {
        tx.released = false
        tx.releasedByKey = false
        // Clearing stop lets the new captureLoop run, since the old loop has already exited on the
        // stop it saw.
        tx.endAfterFlush = false   // a stale one here would end the revived burst
        tx.stop = false
        VoiceUdp.setTransmitting(true)
        flag(tx.target, true)
        Telemetry.crumb("tx", "re-press before ack: continuing the same burst")
        ctx()?.let { markTone(tx, PttTones.READY_MS.toLong()); PttTones.ready(it) }
        txExec.execute { captureLoop(tx) }
    }

    private fun dropPress(tx: Tx, why: String) {
        if (cur !== tx) return
        cur = null
        VoiceUdp.setTransmitting(false)
        tx.stop = true
        flag(tx.target, false)
        val n = synchronized(tx) { val n = tx.pending.size; tx.pending.clear(); n }
        Telemetry.crumb("tx", "dropped press buffered=$n why=$why")
    }

    private fun onStartAck(tx: Tx, ack: JSONObject?, ackMs: Long) {
        if (cur !== tx) return  // the press was already replaced or dropped
        if (ack != null && ack.optBoolean("ok")) {
            // The ack, the first send and the flushing flag are set under the tx lock, so
            // sendOrBuffer on txExec cannot send a fresh frame ahead of the backlog.
            val (buffered, flushing) = synchronized(tx) {
                tx.bid = if (ack.has("bid")) ack.optInt("bid") else NO_BID
                tx.acked = true
                val n = tx.pending.size
                var i = 0
                // Up to 50 frames (1 s) go out at once, and the rest are paced one per 16 ms. With
                // 150 left and the key still held, 62.5 frames/s go out against 50/s captured, so
                // the backlog shrinks by 12.5/s and takes 12 s. After release it takes 150 × 16 ms
                // = 2.4 s.
                while (tx.pending.isNotEmpty() && i < FLUSH_BURST_FRAMES) {
                    sendFrame(tx, tx.pending.removeFirst()); i++
                }
                tx.flushing = tx.pending.isNotEmpty()
                n to tx.flushing
            }
            Telemetry.crumb("tx", "start ack=${ackMs}ms buffered=$buffered dropped=${tx.preackDropped}${if (flushing) " paced" else ""}")
            if (flushing) {
                // A press already released sends voice:end only after the backlog.
                if (tx.released) tx.endAfterFlush = true
                flushExec.schedule({ paceFlush(tx) }, FLUSH_FRAME_MS, TimeUnit.MILLISECONDS)
                return
            }
            // If the press was released before the ack and nothing is left to pace, everything
            // went out above, so the burst ends now.
            if (!tx.released) return
            cur = null; VoiceUdp.setTransmitting(false)
            Telemetry.crumb("tx", "end frames=${tx.seq.get()} why=released before ack")
            sendEndNow(tx)
            return
        }
        val reason = ack?.optString("reason")?.takeIf { it.isNotEmpty() } ?: "unknown"
        dropPress(tx, "refused $reason")
        // busy gets the busy tone, any other refusal the error tone.
        if (reason == "busy") {
            // Only the last 6 characters of the holder id are logged.
            val holder = ack?.optJSONObject("holder")?.optString("id").orEmpty().takeLast(6)
            Telemetry.crumb("tx", "refused busy holder=$holder ack=${ackMs}ms")
            PttTones.busy()
        }
        else { Telemetry.crumb("tx", "refused $reason ack=${ackMs}ms"); PttTones.error() }
    }

    /** Sends one backlog frame on flushExec and reschedules until the backlog is empty. */
    private fun paceFlush(tx: Tx) {
        synchronized(tx) {
            tx.pending.removeFirstOrNull()?.let { sendFrame(tx, it) }
            // Once the backlog is empty, sendOrBuffer sends fresh frames directly again.
            if (tx.pending.isEmpty()) tx.flushing = false
            if (tx.flushing) {
                flushExec.schedule({ paceFlush(tx) }, FLUSH_FRAME_MS, TimeUnit.MILLISECONDS)
                return
            }
        }
        // Drained: if the press already ended, send voice:end now.
        main.post {
            // A press dropped or replaced while draining sends no voice:end from here.
            if (cur === tx && tx.endAfterFlush) {
                tx.endAfterFlush = false
                cur = null; VoiceUdp.setTransmitting(false)
                Telemetry.crumb("tx", "end frames=${tx.seq.get()} why=released, backlog out")
                sendEndNow(tx)
            }
        }
    }

    private fun sendFrame(tx: Tx, pkt: ByteArray) {
        val s = socket() ?: return
        if (!s.connected()) return
        // The seq is taken before the transport is chosen, so a frame UDP refuses goes out over
        // TCP with the same seq after the recent frames are resent.
        val seq = tx.seq.getAndIncrement()
        if (tx.viaUdp) {
            if (VoiceUdp.sendUp(tx.bid, seq.toLong(), pkt)) {
                tx.recent.addLast(seq to pkt)
                // 100 frames of 20 ms keep the last 2 s for the resend on a switch to TCP.
                if (tx.recent.size > RECENT_FRAMES) tx.recent.removeFirst()
                return
            }
            // sendFrame is called only under the tx lock, so recent and viaUdp change under that
            // lock too.
            switchToTcpLocked(tx, s, "udp refused")
        }
        emitFrame(s, tx, seq, pkt)
    }

    private fun emitFrame(s: Socket, tx: Tx, seq: Int, pkt: ByteArray) {
        val msg = JSONObject().put("v", 1).put("seq", seq)
        if (tx.bid != NO_BID) msg.put("bid", tx.bid)
        s.emit("voice:frame", msg, pkt)
    }

    /** Moves the burst to TCP and resends the frames recently sent over UDP;
     *  the receiver drops the duplicates. */
    private fun switchToTcpLocked(tx: Tx, s: Socket?, why: String) {
        if (!tx.viaUdp) return
        tx.viaUdp = false
        var resent = 0
        if (s != null && s.connected()) {
            for ((seq, pkt) in tx.recent) { emitFrame(s, tx, seq, pkt); resent++ }
        }
        tx.recent.clear()
        Telemetry.crumb("tx", "tx switched udp->tcp resent=$resent ($why)")
    }

    /** UDP went down: the burst in flight continues over TCP. */
    fun onUdpDown(why: String) {
        main.post {
            val t = cur ?: return@post
            val s = socket()
            synchronized(t) { switchToTcpLocked(t, s, why) }
        }
    }

    private fun sendOrBuffer(tx: Tx, pkt: ByteArray) {
        synchronized(tx) {
            // With a paced backlog in flight, a fresh frame queues behind it so the
            // frames keep their order.
            if (!tx.acked || tx.flushing) {
                tx.pending.addLast(pkt)
                // 500 frames of 20 ms is 10 s, the same span as START_ACK_TIMEOUT_MS. Past that,
                // the oldest frame goes and the drop is counted for the ack log.
                if (tx.pending.size > PREACK_MAX_FRAMES) { tx.pending.removeFirst(); tx.preackDropped++ }
            } else sendFrame(tx, pkt)
        }
    }

    private fun finishTx(tx: Tx, why: String, sendEnd: Boolean) {
        // A released press is not finished a second time. Later teardown of it goes through
        // dropPress.
        if (cur !== tx || tx.released) return
        tx.stop = true      // the capture loop sees it after its next read and ends
        flag(tx.target, false)
        val acked = synchronized(tx) { tx.acked }
        // Before the ack, voice:end is not sent. The press is marked released, and onStartAck, the
        // timeout or a refusal then decides how it ends.
        if (!acked && sendEnd) {
            // Not acked yet: voice:end waits for the ack.
            tx.released = true
            Telemetry.crumb("tx", "ended before ack why=$why \u2014 waiting for the ack")
            return
        }
        if (sendEnd) {
            val backlog = synchronized(tx) { tx.flushing }
            if (backlog) {
                tx.released = true
                tx.endAfterFlush = true
                Telemetry.crumb("tx", "ended why=$why \u2014 sending the backlog first")
                return
            }
        }
        cur = null; VoiceUdp.setTransmitting(false)
        // An acked press ending normally has no backlog left here (flushing was false). In every
        // other case, frames still pending are discarded unsent.
        if (!(acked && sendEnd)) synchronized(tx) { tx.pending.clear(); tx.flushing = false }
        Telemetry.crumb("tx", "end frames=${tx.seq.get()} why=$why")
        if (sendEnd) sendEndNow(tx)
    }

    private fun sendEndNow(tx: Tx) {
        val s = socket() ?: return
        if (!s.connected()) return
        try {
            // seq holds the next number to use, so the last frame sent is one less. It is -1 when
            // no frame went out.
            val end = JSONObject().put("v", 1).put("seq", tx.seq.get() - 1)
            if (tx.bid != NO_BID) end.put("bid", tx.bid)
            s.emit("voice:end", end, Ack { })
        } catch (_: Exception) {}
    }

    /** The server stopped our burst. */
    fun onStop(args: Array<Any>) {
        val o = args.getOrNull(0) as? JSONObject
        val reason = o?.optString("reason")
        val by = o?.optJSONObject("by")?.optString("id").orEmpty().takeLast(6)
        // Arrives on a socket thread; press state lives on main.
        main.post {
            val tx = cur ?: return@post
            if (reason == "preempted") {
                Telemetry.crumb("tx", "voice:stop preempted by=$by")
                // The server already ended the burst, so no voice:end is sent back.
                if (tx.released) dropPress(tx, "server stop preempted") else finishTx(tx, "server stop preempted", sendEnd = false)
                PttTones.preempted()
            } else {
                Telemetry.crumb("tx", "voice:stop $reason")
                PttTones.error()
                if (tx.released) dropPress(tx, "server stop $reason") else finishTx(tx, "server stop $reason", sendEnd = false)
            }
        }
    }

    /** Floor holder changes, logged to telemetry only. */
    fun onFloor(args: Array<Any>) {
        if (!active) return
        val holder = (args.getOrNull(0) as? JSONObject)?.optJSONObject("holder")
        Telemetry.crumb("rx", if (holder == null) "floor free"
            else "floor ${holder.optString("role")} ${holder.optString("id").takeLast(6)} ${holder.optString("target")}")
    }

    // ---------------------------------------------------------------------------
    // Capture.

    /** Audio source of the last recorder opened, for telemetry. */
    private var srcName = "MIC"

    private fun openRecorder(): AudioRecord {
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is at least 320 × 2 × 8 = 5120 bytes, which is 8 frames or 160 ms, and at
        // least four times the device minimum.
        val buf = maxOf(minBuf * 4, FRAME_SAMPLES * 2 * 8)
        var lastError: String? = null
        // MIC first, VOICE_COMMUNICATION as the fallback.
        for ((source, name) in listOf(
            MediaRecorder.AudioSource.MIC to "MIC",
            MediaRecorder.AudioSource.VOICE_COMMUNICATION to "VOICE_COMMUNICATION",
        )) {
            var r: AudioRecord? = null
            try {
                r = AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf)
                if (r.state == AudioRecord.STATE_INITIALIZED) {
                    if (lastError != null) Telemetry.crumb("tx", "mic MIC failed ($lastError), using $name")
                    srcName = name
                    return r
                }
                if (lastError == null) lastError = "state=${r.state}"
            } catch (e: SecurityException) {
                // A missing permission fails on every source alike.
                throw e
            } catch (e: Exception) { if (lastError == null) lastError = e.javaClass.simpleName }
            // A recorder that failed to initialise is released before the next source is tried.
            try { r?.release() } catch (_: Throwable) {}
        }
        throw IllegalStateException("AudioRecord not initialised on MIC or VOICE_COMMUNICATION ($lastError)")
    }

    /** Attaches NS, AEC and AGC to the recorder session and logs the state of each. */
    private fun attachEffects(sessionId: Int, src: String): List<AudioEffect> {
        val effects = ArrayList<AudioEffect>(3)
        fun attach(name: String, enabled: Boolean, available: () -> Boolean, make: () -> AudioEffect?): String {
            if (!enabled) return "$name=off"
            return try {
                if (!available()) return "$name=unavailable"
                val e = make() ?: return "$name=null"
                val rc = e.setEnabled(true)
                if (rc == AudioEffect.SUCCESS && e.enabled) {
                    effects.add(e); "$name=on"
                } else {
                    try { e.release() } catch (_: Throwable) {}
                    "$name=fail($rc)"
                }
            } catch (t: Throwable) { "$name=err(${t.javaClass.simpleName})" }
        }
        val ns = attach("ns", true, { NoiseSuppressor.isAvailable() }) {
            NoiseSuppressor.create(sessionId)
        }
        val aec = attach("aec", true, { AcousticEchoCanceler.isAvailable() }) {
            AcousticEchoCanceler.create(sessionId)
        }
        val agc = attach("agc", USE_AGC, { AutomaticGainControl.isAvailable() }) {
            AutomaticGainControl.create(sessionId)
        }
        Telemetry.crumb("tx", "mic src=$src $ns $aec $agc")
        return effects
    }

    private fun captureLoop(tx: Tx) {
        // A press that ended before capture started is a no-op
        if (tx.stop) return
        val context = ctx()
        var rec: AudioRecord? = null
        val effects = ArrayList<AudioEffect>()
        var comp: EncoderComplexity? = null
        // Set when capture failed; the press is then ended on main below.
        var error: String? = null
        try {
            if (context == null ||
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) throw IllegalStateException("no RECORD_AUDIO")
            rec = openRecorder()
            effects.addAll(attachEffects(rec.audioSessionId, srcName))
            // The shared encoder is reset so a new press does not start from the state of the
            // previous one.
            resetEncoder()
            val c = complexity()
            c.beginPress()
            comp = c
            // An encoder built earlier may hold another level. One built later reads the current
            // level in newEncoder.
            encoder?.let { if (it.complexity != c.level) it.setComplexity(c.level) }
            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("not recording")
            }

            val pcm = ShortArray(FRAME_SAMPLES)
            val packet = ByteArray(MAX_PACKET_BYTES)
            var encodeFailures = 0
            while (!tx.stop) {
                var off = 0
                while (off < FRAME_SAMPLES && !tx.stop) {
                    val n = rec.read(pcm, off, FRAME_SAMPLES - off)
                    // A negative count from read is an error code, not data, so the capture fails.
                    if (n < 0) throw IllegalStateException("read=$n")
                    off += n
                }
                // A stop in the middle of a frame discards the partial frame instead of encoding
                // padding.
                if (off < FRAME_SAMPLES || tx.stop) break
                // A frame overlapping our own tone is not sent.
                val now = SystemClock.elapsedRealtime()
                // The frame just read covers the last FRAME_MS, so it is checked against the tone
                // window over that span.
                if (ToneWindow.overlaps(now - FRAME_MS, now, tx.toneFrom, tx.toneUntil)) continue
                val t0 = System.nanoTime()
                val p = try {
                    encodeFrame(pcm, packet)
                } catch (t: AssertionError) {
                    // The encoder hit a native assert: drop the frame and rebuild the
                    // encoder; after several in a row the capture fails.
                    if (++encodeFailures == 1) Telemetry.exception("PTT encoder assert (frame dropped, encoder reset)", t)
                    // The sixth assert in a row ends the capture with the error, and the press is
                    // then finished on main below.
                    if (encodeFailures > MAX_ENCODE_FAILURES) throw t
                    dropEncoder()
                    continue
                }
                encodeFailures = 0
                val c = complexity()
                val downgrade = c.onFrame(System.nanoTime() - t0)
                downgrade?.let { level ->
                    encoder?.setComplexity(level)
                    ctx()?.let { Prefs.setEncoderComplexity(it, level) }
                    Telemetry.crumb("tx", "enc too slow (avg>8ms/frame), " +
                        "complexity -> $level")
                }
                if (tx.stop) break
                val s = socket()
                // A socket down stops capture without an error. Ending the press is then left to
                // onSocketState.
                if (s != null && s.connected()) sendOrBuffer(tx, p) else break
            }
        } catch (t: Throwable) {
            error = "${t.javaClass.simpleName} ${t.message}"
            Telemetry.exception("PTT capture failed", t)
        } finally {
            // The recorder is stopped first, its effects released next, and the recorder last.
            try { rec?.stop() } catch (_: Throwable) {}
            for (e in effects) try { e.release() } catch (_: Throwable) {}
            try { rec?.release() } catch (_: Throwable) {}
            comp?.let { c ->
                if (c.pressFrames > 0) {
                    Telemetry.crumb("tx", String.format(Locale.US,
                        "enc avg=%.2fms max=%.2fms complexity=%d bitrate=%d frames=%d",
                        c.avgMs, c.maxMs, c.level, BITRATE, c.pressFrames))
                }
            }
        }
        // A capture that failed ends the press, so the floor is given back.
        error?.let { why ->
            main.post {
                if (cur === tx) {
                    Telemetry.event("PTT capture failed: $why")
                    PttTones.error()
                    finishTx(tx, "capture failed", sendEnd = true)
                }
            }
        }
    }

    // ---------------------------------------------------------------------------
    // RX. One mixer, not one pipeline per talker.
    private fun anyPlaying(): Boolean = rxs.values.any { it.playing } || draining.any { it.playing }

    /** True while any burst is received or draining. */
    @Volatile private var receivingNow = false
    val isReceiving get() = receivingNow

    private fun updateReceiving() {
        // Serialised so VoiceUdp sees each change exactly once.
        synchronized(receivingLock) {
            // Both maps count, so a burst still draining keeps receiving true until it has played
            // out.
            val now = rxs.isNotEmpty() || draining.isNotEmpty()
            if (now != receivingNow) { receivingNow = now; VoiceUdp.setReceiving(now) }
        }
    }
    private val receivingLock = Any()

    private val badPayloadLogged = AtomicBoolean(false)

    fun onBurstStart(args: Array<Any>) {
        if (!active || muted.value || videoLive) return
        val o = args.getOrNull(0) as? JSONObject ?: return
        val sender = o.optJSONObject("from")
        // Only a missing from object ends here. A missing id reads as an empty string.
        val from = sender?.optString("id") ?: return
        val isOffice = sender?.let { if (it.has("office")) it.optBoolean("office") else null }
        // In single-floor mode an office burst may cut our own press.
        if (singleFloor && isOffice == true) {
            main.post {
                val c = cur ?: return@post
                if (!FloorMode.officeCutsUs(singleFloor, true, isOffice)) return@post
                Telemetry.crumb("tx", "office burst from=${from.takeLast(6)} while talking — yielding")
                finishTx(c, "office took the floor", sendEnd = true)
                PttTones.preempted()
            }
        }
        // A burst without a rate is taken to be at SAMPLE_RATE.
        val rate = o.optInt("rate", SAMPLE_RATE)
        if (rate != SAMPLE_RATE) {
            // Refused rather than decoded at the wrong rate.
            Telemetry.event("voice: refusing burst from ${from.takeLast(6)} at ${rate} Hz, this build decodes $SAMPLE_RATE Hz")
            // Runs on rxExec like every other router and Rx change.
            rxExec.execute { router.markClosed(from); rxs[from]?.let { closeRx(it, "rate mismatch") } }
            return
        }
        val bid = if (o.has("bid")) o.optInt("bid") else NO_BID
        rxExec.execute { onBurstStartRx(bid, from) }
    }

    private fun beginRx(from: String, how: String) {
        // Logs it when the device output is silent as a burst starts.
        val snap = ctx()?.let { AudioOut.read(it) }
        var silentNote = ""
        if (snap != null && snap.silent) {
            silentNote = " SILENT ${snap.line()}"
        }
        Telemetry.crumb("rx", "$how from=${from.takeLast(6)} talkers=${rxs.size + 1}$silentNote")
        val fresh = Rx(from)
        val old = rxs.put(from, fresh)
        // A replaced burst plays out what it has queued, if it is already playing.
        old?.let {
            // The router entry is kept because it now belongs to the replacement burst from the
            // same sender.
            if (!it.closing) closeRx(it, "resync", forgetRouter = false)
            // A replaced burst that was not yet playing is dropped with its queue. Only audible
            // audio is drained.
            if (it.q.isNotEmpty() && it.playing) { draining.add(it); ensureMixer() } else finishRx(it)
        }
        updateReceiving()
        ensureSweeper()
    }

    private var sweeper: ScheduledFuture<*>? = null
    /** Every 100 ms, rebuffers or closes bursts whose frames stopped coming (RxGap). */
    private fun ensureSweeper() {
        if (sweeper != null) return
        // The sweeper runs on rxExec, the same thread that delivers frames, so it never races
        // deliver on an Rx.
        sweeper = rxExec.scheduleWithFixedDelay({
            val now = SystemClock.elapsedRealtime()
            for (r in rxs.values) {
                if (r.closing) continue
                when (RxGap.decide(r.receivedAny, now - r.beganAt, now - r.lastFrameAt, r.playing, r.depth.get())) {
                    // Playback pauses but the queue is kept. enqueue re-admits the burst once
                    // PREBUFFER_FRAMES are unconsumed again.
                    RxGap.Action.REBUFFER -> { r.playing = false; r.rebuffers += 1 }
                    RxGap.Action.CLOSE_NO_FIRST -> closeRx(r, "nofirst")
                    RxGap.Action.CLOSE_SAFETY -> closeRx(r, "gap")
                    else -> {}
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS)
    }

    fun onFrame(args: Array<Any>) {
        if (!active || muted.value || videoLive) return
        val h = args.getOrNull(0) as? JSONObject ?: return
        val data = args.getOrNull(1) as? ByteArray
        if (data == null) {
            // A non-binary payload is logged once per process.
            if (badPayloadLogged.compareAndSet(false, true)) {
                Telemetry.crumb("rx", "frame payload not binary: ${args.getOrNull(1)?.javaClass?.simpleName ?: "null"}")
            }
            return
        }
        val bid = if (h.has("bid")) h.optInt("bid") else NO_BID
        routeFrame(RxFrameRouter.Frame(h.optString("from"), bid, h.optLong("seq", -1), data, RxFrameRouter.Via.TCP))
    }

    fun onUdpFrame(from: String, bid: Int, seq: Long, opus: ByteArray) {
        if (!active || muted.value || videoLive) return
        routeFrame(RxFrameRouter.Frame(from, bid, seq, opus, RxFrameRouter.Via.UDP))
    }

    private fun routeFrame(f: RxFrameRouter.Frame) {
        if (f.from.isEmpty()) return
        rxExec.execute {
            // Mute or video may have started between the socket callback and this task.
            if (muted.value || videoLive) return@execute
            val now = SystemClock.elapsedRealtime()
            when (router.onFrame(f, now)) {
                RxFrameRouter.Verdict.DELIVER -> {
                    deliver(f)
                    // The burst end may have arrived before this frame.
                    if (router.endSatisfied(f.from)) endBurst(f.from)
                }
                RxFrameRouter.Verdict.HELD -> schedulePoll(now)
                RxFrameRouter.Verdict.DUP -> rxs[f.from]?.dups?.incrementAndGet()
                else -> {}
            }
        }
    }

    private fun endBurst(from: String) {
        router.markClosed(from)
        rxs[from]?.let { closeRx(it, "end") }
    }

    /** Polls the router at its next deadline. */
    private fun schedulePoll(now: Long) {
        val due = router.nextDeadline()
        // A negative deadline means nothing is held, and polling stops until another frame is
        // held.
        if (due < 0) return
        // The poll runs 5 ms past the deadline, so the router sees it as due.
        rxExec.schedule({ pollRouter() }, maxOf(due - now, 0L) + 5, TimeUnit.MILLISECONDS)
    }

    private fun pollRouter() {
        // Polling is not re-armed while relay is inactive.
        if (!active) return
        val now = SystemClock.elapsedRealtime()
        val due = router.poll(now)
        for (from in due.closeEnd) endBurst(from)
        // Ends are still applied while muted or in video. Only resynced audio is skipped.
        if (!muted.value && !videoLive) due.resync.forEach { deliver(it) }
        schedulePoll(now)
    }

    fun onBurstEnd(args: Array<Any>) {
        if (!active) return
        val o = args.getOrNull(0) as? JSONObject
        val from = o?.optString("from")
        val bid = if (o?.has("bid") == true) o.optInt("bid") else NO_BID
        // A missing lastSeq is passed as -2, distinct from the -1 used for a frame without seq.
        val lastSeq = if (o?.has("lastSeq") == true) o.optLong("lastSeq") else RxFrameRouter.NO_SEQ
        rxExec.execute {
            // An end with no sender closes every burst.
            if (from.isNullOrEmpty()) {
                rxs.values.forEach { closeRx(it, "end") }
                return@execute
            }
            val now = SystemClock.elapsedRealtime()
            when (router.onBurstEnd(from, bid, lastSeq, now)) {
                RxFrameRouter.End.CLOSE_NOW -> endBurst(from)
                RxFrameRouter.End.WAIT -> schedulePoll(now)
                else -> {}
            }
        }
    }

    /** Decodes one packet, or conceals a lost one when packet is null. Returns null
     *  when nothing was decoded; decoder errors reach the caller. */
    private fun decodeInto(r: Rx, packet: ByteArray?): ShortArray? {
        // A fresh array per frame, since the array itself is queued for the mixer.
        val out = ShortArray(FRAME_SAMPLES)
        val n = decodeFrame(r.dec, packet, out)
        // A short decode usually means the sender runs at another sample rate.
        if (n != FRAME_SAMPLES && !r.shortDecodeLogged) {
            r.shortDecodeLogged = true
            Telemetry.crumb("rx", "decoded $n/$FRAME_SAMPLES samples from=${r.from.takeLast(6)} — sender rate mismatch?")
        }
        // Zero or negative samples yield nothing to queue. A shorter decode is trimmed so the
        // mixer sees only real samples.
        if (n <= 0) return null
        return if (n == FRAME_SAMPLES) out else out.copyOf(n)
    }

    private fun enqueue(r: Rx, pcm: ShortArray) {
        r.q.add(pcm)
        // Playback starts once PREBUFFER_FRAMES are queued.
        val unconsumed = r.depth.incrementAndGet()
        // Depth counts frames not yet consumed by the mixer. With 20 ms frames, 6 queued is 120
        // ms. After a REBUFFER from the sweeper clears playing, the same test re-admits the burst.
        if (!r.playing && unconsumed >= PREBUFFER_FRAMES) admit(r)
        // bound the backlog: after a stall the oldest frames go
        while (r.depth.get() > MAX_QUEUE_FRAMES && r.q.poll() != null) r.depth.decrementAndGet()
    }

    private fun closeRx(r: Rx, why: String, forgetRouter: Boolean = true) {
        if (r.closing) return
        if (forgetRouter) router.forget(r.from)
        r.whyClosed = why
        r.closing = true
        // Audio already queued still plays out.
        if (!r.playing && r.depth.get() > 0) admit(r)
        // If admit was refused (mixer blocked) or nothing is queued, the burst ends at once
        // instead of waiting for a mixer that will not take it.
        if (!r.playing) finishRx(r)
    }

    /** Starts playback of a burst, unless the mixer is blocked after a track failure. */
    private fun admit(r: Rx) {
        // While playback is blocked, playing stays false, so closeRx finishes the burst instead of
        // leaving it queued.
        if (SystemClock.elapsedRealtime() < mixBlockedUntil) return
        r.playing = true
        ensureMixer()
    }

    private fun endAllRx(why: String) {
        rxs.values.forEach { closeRx(it, why) }
        draining.forEach { closeRx(it, why) }
        router.forgetAll()
    }

    private fun finishRx(r: Rx) {
        // finishRx is idempotent. A second call only makes sure the burst is out of both
        // collections and does not log twice.
        if (!r.finished.compareAndSet(false, true)) {
            rxs.remove(r.from, r); draining.remove(r); return
        }
        rxs.remove(r.from, r)
        draining.remove(r)
        r.q.clear(); r.depth.set(0)
        Telemetry.crumb("rx", "end frames=${r.frames} played=${r.played.get()} rebuffers=${r.rebuffers} why=${r.whyClosed ?: "end"} udp=${r.viaUdp.get()} tcp=${r.viaTcp.get()} dup=${r.dups.get()}")
        updateReceiving()
    }

    // The mixer runs on mixExec and waits on mixLock while nothing is playing.
    private val mixLock = Object()
    @Volatile private var mixing = false
    @Volatile private var mixQuit = false
    private val mixExec = Executors.newSingleThreadExecutor { r -> Thread(r, "voice-mix").apply { isDaemon = true; priority = Thread.MAX_PRIORITY } }

    private fun ensureMixer() {
        if (videoLive) return   // radio is off, nothing to play
        synchronized(mixLock) {
            mixQuit = false
            if (mixing) { mixLock.notifyAll(); return }
            mixing = true
        }
        mixExec.execute { mixLoop() }
    }

    private fun stopMixer() {
        synchronized(mixLock) { mixQuit = true; mixLock.notifyAll() }
    }

    /** Opens and starts the playback track, first with a larger buffer and then with
     *  the device minimum; null when both fail. */
    private fun openTrack(): AudioTrack? {
        val minTrack = AudioTrack.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The first attempt is at least 320 × 2 × 12 = 7680 bytes, which is 240 ms, and four times
        // the device minimum. The minimum is the fallback.
        val bufferAttempts = intArrayOf(
            maxOf(minTrack * 4, FRAME_SAMPLES * 2 * 12),
            minTrack,
        )
        for ((attempt, bufferSize) in bufferAttempts.withIndex()) {
            var t: AudioTrack? = null
            try {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                val format = AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
                t = AudioTrack(attrs, format, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
                if (t.state != AudioTrack.STATE_INITIALIZED) throw IllegalStateException("track not initialized")
                t.play()
                if (attempt > 0) Telemetry.crumb("rx", "track ok on fallback buf=$bufferSize")
                return t
            } catch (t2: Throwable) {
                Telemetry.crumb(
                    "rx", "track failed attempt=$attempt buf=$bufferSize " +
                        "minBuf=$minTrack ${t2.javaClass.simpleName} ${t2.message.orEmpty()}"
                )
                try { t?.release() } catch (_: Throwable) {}
            }
        }
        return null
    }

    private val writeGuard = WriteGuard()
    /** Watchdog for a track write that hangs. */
    private val wdExec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "voice-wd").apply { isDaemon = true } }
    /** Until this time admit() starts no playback. */
    @Volatile private var mixBlockedUntil = 0L

    /** Sums one frame of every playing burst and writes it to a single track. */
    private fun mixLoop() {
        var track: AudioTrack? = openTrack()
        if (track == null) {
            abandonPlayback("open failed")
            synchronized(mixLock) { mixing = false }
            // A failed open gives up the thread rather than spinning. The retry restarts only if a
            // burst was admitted again after the TRACK_RETRY_MS block.
            rxExec.schedule({ if (!mixQuit && anyPlaying()) ensureMixer() }, TRACK_RETRY_MS, TimeUnit.MILLISECONDS)
            return
        }
        val acc = IntArray(FRAME_SAMPLES)
        val pcm = ShortArray(FRAME_SAMPLES)
        val who = ArrayList<Rx>()
        val wrote = ArrayList<Rx>()
        val counts = ArrayList<Int>()

        try {
            outer@ while (true) {
                // Counts track recreations until the mixer next goes idle.
                var trackRetries = 0
                while (true) {
                    if (!mixing) break@outer
                    Arrays.fill(acc, 0)
                    who.clear(); wrote.clear(); counts.clear()
                    val add = fun(r: Rx) {
                        if (!r.playing) return
                        val f = r.q.poll()
                        // A closing burst whose queue has run dry is finished by the mixer. This
                        // is where drained bursts leave rxs and draining.
                        if (f == null) { if (r.closing) finishRx(r); return }
                        r.depth.decrementAndGet()
                        // Only the first FRAME_SAMPLES samples fit the mix.
                        val n = minOf(f.size, FRAME_SAMPLES)
                        // The sum is kept in an Int so that several talkers cannot overflow a
                        // Short before clipping.
                        for (i in 0 until n) acc[i] += f[i].toInt()
                        wrote += r; counts += n
                    }
                    who.addAll(rxs.values)
                    who.addAll(draining)
                    who.forEach(add)
                    if (wrote.isEmpty()) {
                        // Nothing queued: spin briefly while a burst is still playing,
                        // otherwise wait; the check is repeated under the monitor so a
                        // notify between the two is not missed.
                        if (mixQuit) break@outer
                        // A burst that is playing but momentarily empty is polled every 5 ms
                        // instead of waited on. Its next frame is never signalled through mixLock.
                        if (anyPlaying()) { Thread.sleep(5); continue }
                        // The monitor is taken only after the checks outside it, so a notifyAll
                        // from ensureMixer or stopMixer between those checks and the wait would be
                        // lost. The same check repeated inside the monitor closes that gap.
                        synchronized(mixLock) { if (!mixQuit && !anyPlaying()) mixLock.wait() }
                        break
                    }

                    for (i in 0 until FRAME_SAMPLES) {
                        // Sums are clipped to 16 bits. Two talkers at 20000 give 40000, which is
                        // written as 32767.
                        pcm[i] = acc[i].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                    }

                    val guard = writeGuard.begin()
                    // The watchdog pauses and releases this very track if the write hangs.
                    val live = track ?: break@outer
                    // The watchdog captures this track instance, so a late firing can only release
                    // the track that hung and never its replacement.
                    val wd = wdExec.schedule({
                        if (writeGuard.claim(guard)) {
                            Telemetry.crumb("rx", "track write stuck >${WRITE_WATCHDOG_MS}ms, recreating")
                            try { live.pause(); live.flush() } catch (_: Throwable) {}
                            try { live.release() } catch (_: Throwable) {}
                        }
                    }, WRITE_WATCHDOG_MS, TimeUnit.MILLISECONDS)
                    val written = try {
                        // Restart the track if it is no longer playing.
                        if (live.playState != AudioTrack.PLAYSTATE_PLAYING) live.play()
                        live.write(pcm, 0, pcm.size)
                    } catch (_: Throwable) { -3 }
                    wd.cancel(false)
                    halfDuplex.onPlayed(SystemClock.elapsedRealtime())
                    if (written > 0) {
                        // A partial write credits each burst with no more than was written. If a
                        // burst put 320 samples in the mix and write returned 160, its played
                        // count grows by 160.
                        for (i in wrote.indices) wrote[i].played.addAndGet(minOf(counts[i], written).toLong())
                    }
                    // finish() is false when the watchdog already claimed and released the track.
                    val stuck = !writeGuard.finish(guard)
                    val failed = written < 0
                    // A write that neither failed nor timed out goes straight on to the next
                    // frame. Only a failure or a claimed write leads to a new track.
                    if (!stuck && !failed) continue
                    // When the watchdog claimed the write, it has already paused and released this
                    // track, so only a plain write error releases it here.
                    if (failed && !stuck) {
                        Telemetry.crumb("rx", "track write error $written, recreating")
                        try { live.pause(); live.flush() } catch (_: Throwable) {}
                        try { live.release() } catch (_: Throwable) {}
                    }
                    // More than MAX_TRACK_RECREATES failures in one busy period ends the mixer.
                    // The counter resets only when the mixer goes idle. With the track null, the
                    // finally block drops the waiting bursts.
                    if (++trackRetries > MAX_TRACK_RECREATES) {
                        Telemetry.crumb("rx", "track recreated $MAX_TRACK_RECREATES times, giving up")
                        track = null
                        break@outer
                    }
                    track = openTrack()
                    if (track == null) break@outer
                }
            }
        } catch (t: Throwable) {
            Telemetry.crumb("rx", "mixer stopped ${t.javaClass.simpleName} ${t.message.orEmpty()}")
        } finally {
            try { track?.stop() } catch (_: Throwable) {}
            try { track?.release() } catch (_: Throwable) {}
            // No track left: the bursts waiting for playback are dropped.
            if (track == null) abandonPlayback("gave up")
        }
        synchronized(mixLock) { mixing = false }
        // An ensureMixer that ran while mixing was still true only notified a loop that was
        // already exiting. This check restarts the mixer for any burst left playing.
        if (!mixQuit && anyPlaying()) ensureMixer()
    }

    /** No audio track: stops playback of every burst, finishes the closing ones and
     *  keeps admit() from starting playback for TRACK_RETRY_MS. */
    private fun abandonPlayback(why: String) {
        mixBlockedUntil = SystemClock.elapsedRealtime() + TRACK_RETRY_MS
        Telemetry.crumb("rx", "no audio track ($why): playback dropped, retry in ${TRACK_RETRY_MS}ms")
        for (r in rxs.values + draining) {
            r.playing = false
            if (r.closing) finishRx(r)
        }
    }

}
