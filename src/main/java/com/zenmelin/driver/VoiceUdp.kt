package com.zenmelin.driver

import android.os.SystemClock
import android.util.Base64
import com.zenmelin.driver.BindSchedule.Step
import com.zenmelin.driver.UdpPathState.Change
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import org.json.JSONObject

/**
 * Voice media path over UDP. One socket per accepted offer. If the path
 * won't bind or goes silent, VoiceRelay is told and media stays on TCP.
 *
 * Concurrency: one scheduler thread drives the state machine, one receiver
 * thread drains the socket, and sends run on a separate single-thread
 * executor.
 */
object VoiceUdp {

    private const val TX_PING_MS = 500L
    private const val RETRY_PING_MS = 1000L
    private const val RX_TIMEOUT_MS = 5000

    /**
     * A single scheduler thread means ticks for an offer never run concurrently with each other.
     */
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(ThreadFactory { r ->
        Thread(r, "voice-udp").apply { isDaemon = true }
    })
    // Single thread for counter stamping, encoding and socket writes, so
    // callers never do network I/O and counters follow submission order.
    // Submitting after close is a harmless no-op (sendNow re-checks `closed`).
    private val sendExec: ExecutorService = Executors.newSingleThreadExecutor(ThreadFactory { r ->
        Thread(r, "voice-udp-tx").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
        }
    })

    /**
     * Guards the current offer, each offer's task and nextTickAt, and socket swaps.
     */
    private val lock = Any()

    /** State of one accepted offer: its socket, counters and timers. */
    class Offer(
        val sid: ByteArray,
        val sidText: String,
        val key: ByteArray,
        val ip: String,
        val host: String,
        val port: Int,
        val pingMs: Long,
    ) {
        val ctr = AtomicLong(0L)       // monotonic send counter; ends at 2^40
        val path = UdpPathState { SystemClock.elapsedRealtime() }
        val bind = BindSchedule()
        val replay = ReplayWindow()
        val socketErrors = AtomicInteger(0)
        @Volatile var closed = false
        @Volatile var dead = false     // counter exhausted -> TCP for this connection
        @Volatile var bound = false
        @Volatile var transmitting = false
        @Volatile var receiving = false
        @Volatile var lastPingAt = 0L
        @Volatile var nextBindAt = 0L
        @Volatile var bindStartedAt = 0L
        @Volatile var nextTickAt = 0L
        @Volatile var bad = 0
        @Volatile var lastErrCrumbAt = 0L
        @Volatile var server: InetSocketAddress? = null
        @Volatile var socket: DatagramSocket? = null
        var task: ScheduledFuture<*>? = null
    }

    @Volatile private var offer: Offer? = null
    @Volatile private var selfTestOk: Boolean? = null

    fun selfTest() {
        if (selfTestOk != null) return
        val ok = UdpCodec.selfTest()
        selfTestOk = ok
        Telemetry.crumb("udp", if (ok) "udp selftest ok" else "udp selftest failed")
    }

    fun isUp(): Boolean {
        val o = offer ?: return false
        return !o.closed && !o.dead && o.path.isUp
    }

    fun setTransmitting(on: Boolean) {
        val o = offer ?: return
        o.transmitting = on
        when (o.path.setTransmitting(on)) {
            Change.WENT_UP -> Telemetry.crumb("udp", "udp up")
            else -> Unit
        }
        poke(o)
    }

    fun setReceiving(on: Boolean) {
        val o = offer ?: return
        o.receiving = on
        when (o.path.setReceiving(on)) {
            Change.WENT_UP -> Telemetry.crumb("udp", "udp up")
            else -> Unit
        }
        poke(o)
    }

    /**
     * Sends one upstream frame. Returns false if UDP is not currently usable.
     *
     * Returns as soon as the packet is queued, not sent: encoding, counter
     * stamping and the socket write happen on sendExec.
     */
    fun sendUp(bid: Int, seq: Long, opus: ByteArray): Boolean {
        val o = offer ?: return false
        if (o.closed || o.dead || !o.path.isUp) return false
        if (bid !in 0..0xFFFF || opus.isEmpty() || opus.size > UdpCodec.MAX_OPUS) return false
        // True means only that the frame was queued; the write can still fail or be dropped on
        // sendExec.
        return send(o, UdpCodec.KIND_UP, UdpCodec.upPlain(bid, seq, opus))
    }

    /** Handles a UDP offer (or an "off" message) from the control channel. */
    fun onOffer(args: Array<Any>) {
        val m = args.getOrNull(0) as? JSONObject ?: return
        if (m.optInt("v", 0) != 1) return               // other versions: straight to TCP media
        selfTest()
        if (m.optBoolean("off", false)) {
            close("off", "udp off")
            return
        }
        if (selfTestOk != true) {
            // The codec failed its self-test: media stays on TCP.
            return
        }
        val sid = runCatching { Base64.decode(m.optString("sid"), Base64.DEFAULT) }.getOrNull()
        val key = runCatching { Base64.decode(m.optString("key"), Base64.DEFAULT) }.getOrNull()
        val ip = m.optString("ip")
        val host = m.optString("host")
        val port = m.optInt("port", 0)
        if (sid == null || sid.size != 8
            || key == null || key.size != 16
            || port !in 1..65535 || (ip.isEmpty() && host.isEmpty())) {
            Telemetry.crumb("udp", "udp offer rejected (malformed)")
            return
        }
        // The running-session check compares this raw text, not the decoded bytes.
        val sidStr = m.optString("sid")
        synchronized(lock) {
            // An offer for the session already running keeps the existing path.
            val cur = offer
            if (cur != null && !cur.closed && cur.sidText == sidStr) {
                return
            }
            // pingMs defaults to 2000 and is clamped to 500..10000.
            val o = Offer(sid, sidStr, key, ip, host, port, m.optLong("pingMs", 2000).coerceIn(500, 10000))
            // Closes the previous offer before publishing the new one, so VoiceRelay hears its
            // down event first.
            closeLocked(cur, "new offer", null)
            offer = o
            if (VoiceRelay.isReceiving) {
                // The subscribe beat the offer here: arm the path so the first tick pings.
                o.receiving = true
                o.path.setReceiving(true)
            }
            Telemetry.crumb("udp", "udp offer ${ip.ifEmpty { host }}:$port")
            o.task = exec.schedule({ tick(o) }, 0, TimeUnit.MILLISECONDS)
        }
    }

    /** The control socket went down -> this media session is over; the next offer starts fresh. */
    fun onSocketDown() = close("socket down", null)

    private fun close(why: String, log: String?) {
        synchronized(lock) { closeLocked(offer, why, log) }
    }

    private fun closeLocked(o: Offer?, why: String, log: String?) {
        if (o == null || o.closed) return
        o.closed = true
        o.task?.cancel(false)
        // Read before reset() so VoiceRelay is told only when the path had actually been up.
        val wasUp = o.path.isUp
        o.path.reset()
        try { o.socket?.close() } catch (_: Throwable) {}
        if (log != null) Telemetry.crumb("udp", log)
        if (wasUp) VoiceRelay.onUdpDown(why)
        // A new offer assigns `offer` itself, so this clears it only when the closed offer is
        // still current.
        if (offer === o) offer = null
    }

    // -------------------------------------------------------------- machine

    private fun tick(o: Offer) {
        if (o.closed) return
        // With no task and nextTickAt at MAX, any poke during this tick and the reschedule at the
        // end always schedule.
        synchronized(lock) { o.task = null; o.nextTickAt = Long.MAX_VALUE }
        val delay: Long = try {
            val now = SystemClock.elapsedRealtime()
            // Resolution happens once per offer; after success the address is never refreshed.
            if (o.server == null && !resolve(o)) {
                // Transient DNS miss: not fatal, try again later.
                reschedule(o, 5000)
                return
            }
            if (o.socket == null) openSocket(o)

            if (!o.bound) {
                if (now >= o.nextBindAt) {
                    // Marks the start of this bind attempt for the "udp bound" latency crumb;
                    // cleared when an attempt fails.
                    if (o.bindStartedAt == 0L) o.bindStartedAt = now
                    when (val step = o.bind.next()) {
                        is Step.Send -> {
                            send(o, UdpCodec.KIND_BIND, ByteArray(0))
                            o.nextBindAt = now + step.delayMs
                        }
                        is Step.Failed -> {
                            Telemetry.crumb(
                                "udp",
                                "udp bind failed -> tcp, retry in ${step.retryInMs / 1000}s"
                            )
                            o.nextBindAt = now + step.retryInMs
                            o.bindStartedAt = 0L
                            // A new socket gets a new local port, so the next attempt is not stuck
                            // on the same mapping.
                            replaceSocket(o)           // fresh socket for the next bind attempt
                        }
                        else -> {}
                    }
                }
                // This can be zero or negative when no new step was scheduled; the clamp below
                // turns it into 50ms.
                o.nextBindAt - SystemClock.elapsedRealtime()
            } else {
                // Bound: check silence, send keepalive/path pings.
                if (o.path.check() == Change.WENT_DOWN) {
                    Telemetry.crumb("udp", "udp down (no reply ${o.path.lastSilenceMs / 1000}s) -> tcp")
                    VoiceRelay.onUdpDown("no reply")
                }
                val active = o.transmitting || o.receiving
                val pingEvery = when {
                    active -> TX_PING_MS                  // during calls: tight
                    // Example: pingMs 2000 and 2600ms of silence gives pings every 1000ms until a
                    // reply arrives.
                    o.path.silenceMs() > o.pingMs + TX_PING_MS -> RETRY_PING_MS
                    else -> o.pingMs
                }
                if (now - o.lastPingAt >= pingEvery) {
                    o.lastPingAt = now
                    send(o, UdpCodec.KIND_PING, UdpCodec.pingPlain(if (o.path.isUp) 1 else 0))
                }
                // Wakes for whichever comes first, the next ping or the path timing out. Example:
                // last ping 500ms ago, interval 2000, msUntilDown 800 gives 800.
                min(o.lastPingAt + pingEvery - SystemClock.elapsedRealtime(), o.path.msUntilDown())
            }.also {
                // sendNow may already have set `dead` on reaching this limit, and then this crumb
                // is skipped.
                if (o.ctr.get() >= UdpCodec.CTR_LIMIT && !o.dead) {
                    o.dead = true
                    Telemetry.crumb("udp", "udp counter limit -> tcp for this connection")
                }
            }
        } catch (e: Throwable) {
            // An error must never kill the scheduler thread.
            val now = SystemClock.elapsedRealtime()
            // At most one error crumb per minute; the tick retries in 5s.
            if (now - o.lastErrCrumbAt > 60_000) {
                o.lastErrCrumbAt = now
                Telemetry.crumb("udp", "udp tick ${e.javaClass.simpleName}")
            }
            5000L
        }
        // Keeps the next tick between 50ms and 5 minutes whatever the computed delay.
        reschedule(o, delay.coerceIn(50, 300_000))
    }

    private fun reschedule(o: Offer, delayMs: Long) {
        synchronized(lock) {
            if (o.closed) return
            val dueAt = SystemClock.elapsedRealtime() + delayMs
            val pending = o.task
            // A pending tick due no later than this one is kept, so reschedule only ever moves the
            // next tick earlier.
            if (pending != null && !pending.isDone && o.nextTickAt <= dueAt) return
            o.nextTickAt = dueAt
            pending?.cancel(false)
            o.task = exec.schedule({ tick(o) }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun poke(o: Offer) = reschedule(o, 0)

    private fun resolve(o: Offer): Boolean {
        // `ip` is tried first; if it fails, fall back to resolving `host`.
        try {
            // For an IP literal getByName parses it without a DNS lookup.
            val literal = if (o.ip.isNotEmpty()) o.ip else o.host
            o.server = InetSocketAddress(InetAddress.getByName(literal), o.port)
            return true
        } catch (_: Throwable) {
            if (o.ip.isNotEmpty() && o.host.isNotEmpty()) {
                try {
                    o.server = InetSocketAddress(InetAddress.getByName(o.host), o.port)
                    return true
                } catch (_: Throwable) {}
            }
            return false
        }
    }

    private fun openSocket(o: Offer) {
        synchronized(lock) {
            if (o.closed) return
            val s = DatagramSocket()
            // The timeout wakes the receiver every 5s to re-check `closed` and whether its socket
            // was swapped.
            s.soTimeout = RX_TIMEOUT_MS
            if (o.closed) {
                s.close()
                return
            }
            o.socket = s
            // One receiver per socket; it exits once its socket is no longer o.socket.
            Thread({ receiveLoop(o, s) }, "voice-udp-rx").apply {
                isDaemon = true
                priority = Thread.MAX_PRIORITY
                start()
            }
        }
    }

    private fun replaceSocket(o: Offer) = synchronized(lock) {
        val old = o.socket
        o.socket = null
        // Closing the old socket makes its receiver's blocking receive throw, and that loop then
        // exits.
        try { old?.close() } catch (_: Throwable) {}
        if (!o.closed) openSocket(o)
    }

    private fun send(o: Offer, kind: Int, plain: ByteArray): Boolean {
        if (o.closed || o.dead) return false
        // Counter stamping + encode + send run on the dedicated single-thread
        // executor, never on the caller's audio thread. See sendNow.
        sendExec.execute { sendNow(o, kind, plain) }
        return true
    }

    /**
     * Stamps the next send counter, encodes, and writes the socket. Runs on
     * sendExec. After five consecutive send errors the socket is replaced.
     */
    private fun sendNow(o: Offer, kind: Int, plain: ByteArray) {
        if (o.closed) return
        val sock = o.socket ?: return
        val srv = o.server ?: return
        // The counter is taken before encoding, so a failed write still uses it up and no counter
        // value is ever sent twice.
        val ctr = o.ctr.incrementAndGet()
        if (ctr >= UdpCodec.CTR_LIMIT) {
            o.dead = true
            return
        }
        try {
            val bytes = UdpCodec.encode(kind, o.sid, ctr, o.key, plain)
            sock.send(DatagramPacket(bytes, bytes.size, srv))
            o.socketErrors.set(0)
        } catch (e: Throwable) {
            // Equality fires once per run of five errors; the replacement runs on the scheduler
            // thread, not here.
            if (o.socketErrors.incrementAndGet() == 5) {
                o.socketErrors.set(0)
                exec.execute { replaceSocket(o) }
            }
        }
    }

    private fun receiveLoop(o: Offer, s: DatagramSocket) {
        val buf = ByteArray(1264)
        val pkt = DatagramPacket(buf, buf.size)
        while (!o.closed && o.socket === s) {
            try {
                // receive() shrinks pkt.length to the last datagram, so it is restored before each
                // call.
                pkt.length = buf.size
                s.receive(pkt)
                val from = pkt.socketAddress
                if (from != o.server) continue         // not from the server; ignore
                val d = UdpCodec.decode(buf, pkt.length, o.key, o.sid)
                if (d == null) { o.bad++; continue }    // forged/stale/old session -> nothing
                // Only packets that decode reach the replay window, so failed decodes never move
                // it.
                if (!o.replay.accept(d.ctr)) { o.bad++; continue }
                when (d.kind) {
                    UdpCodec.KIND_BOUND -> {
                        val wasBound = o.bound
                        o.bound = true
                        o.bind.bound()
                        o.socketErrors.set(0)
                        // Pushes the next ping a full interval out, since the server has just been
                        // heard from.
                        o.lastPingAt = SystemClock.elapsedRealtime()
                        if (!wasBound) {
                            Telemetry.crumb(
                                "udp",
                                "udp bound ${SystemClock.elapsedRealtime() - o.bindStartedAt}ms"
                            )
                        }
                        when (o.path.onBound()) {
                            // On the first bind the latency crumb above is logged instead of "udp
                            // up".
                            Change.WENT_UP -> if (wasBound)
                                Telemetry.crumb("udp", "udp up")
                            else -> Unit
                        }
                    }
                    UdpCodec.KIND_PONG -> {
                        // Pong from the server.
                        when (o.path.onPong()) {
                            Change.WENT_UP -> Telemetry.crumb("udp", "udp up")
                            else -> Unit
                        }
                    }
                    UdpCodec.KIND_DOWN -> {
                        // Counts toward path liveness even if the frame below fails to parse.
                        o.path.onValidPacket()
                        val fd = UdpCodec.parseDown(d.plain) ?: continue
                        VoiceRelay.onUdpFrame(fd.from, fd.bid, fd.seq, fd.opus)
                    }
                    else -> {}
                }
            } catch (_: SocketTimeoutException) {
                // idle socket: nothing to do
            } catch (_: Throwable) {
                if (o.closed || o.socket !== s) break    // socket swapped or closed under us
                // Brief pause so a repeating error does not spin; an interrupt ends the loop.
                try { Thread.sleep(50) } catch (_: InterruptedException) { break }
            }
        }
    }
}
