/*
 * Runs the relay voice engine end to end, with relay1 signed in on the app and the office socket
 * client as the far side. A shadow AudioTrack counts the loud samples the app plays, and a shadow
 * microphone source supplies a steady tone, so both directions carry real audio. Setup signs in,
 * starts the location service and waits for its voice socket, then records every event the app
 * emits on it. The office meanwhile records voice start, frame and end events from relay1.
 * Comparing the two tells the UDP path from the socket fallback.
 */
package com.zenmelin.driver

import android.Manifest
import android.app.Activity
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.MotionEvent
import android.view.View
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.socket.client.Ack
import io.socket.client.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The relay engine end to end: relay1 on the app talks and listens, the office client is the far side. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RelayVoiceTest.Speaker::class])
class RelayVoiceTest {
    /** The phone's speaker: counts the loud samples the app writes to its playback track. */
    @Implements(AudioTrack::class)
    class Speaker : ShadowAudioTrack() {
        /**
         * This replaces native playback: each sample whose magnitude exceeds 1000 adds to loud,
         * and the whole size is reported as written.
         */
        @Implementation
        protected fun native_write_short(data: ShortArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
            for (i in off until off + size) if (abs(data[i].toInt()) > 1000) loud.incrementAndGet()
            return size
        }
        /**
         * The counter is shared across instances and reset in setup, because the app creates its
         * own tracks.
         */
        companion object { val loud = AtomicInteger() }
    }

    private val me = "demo/relay1"
    private lateinit var office: Socket
    private lateinit var home: Activity
    private lateinit var svc: ServiceController<LocationService>
    /** What the office heard from relay1: event name and body. */
    private val heard = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /** Events the app emitted on its own socket. */
    private val sent = CopyOnWriteArrayList<String>()

    @Before fun up() {
        Host.backend()
        Speaker.loud.set(0)
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone that delivers a 440 Hz tone in real time, as a phone's would.
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Sleeping n/16 ms paces reads at 16 samples per millisecond, so a 320-sample read
                // takes 20 ms.
                Thread.sleep(n / 16L)
                for (i in off until off + n) a[i] = (8000 * sin(2 * Math.PI * 440 * t++ / 16000)).toInt().toShort()
                return n
            }
        })
        office = Host.client()
        for (e in listOf("voice:start", "voice:frame", "voice:end")) office.on(e) { a ->
            val o = a[0] as JSONObject
            // from is either an object with an id or a plain string, and both are matched against
            // relay1.
            if ((o.optJSONObject("from")?.optString("id") ?: o.optString("from")) == me) heard += e to o
        }
        home = Host.signIn("relay1", "demo123")
        svc = Host.service()
        // Both calls may return null before the service is up, hence the safe calls.
        Host.until { LocationService.getInstance()?.voiceSocket()?.connected() == true }
        // onAnyOutgoing sees every emit, with the event name in a[0].
        LocationService.getInstance()!!.voiceSocket()!!.onAnyOutgoing { a -> sent += a[0].toString() }
    }

    @After fun down() {
        svc.destroy()
        VoiceManager.disconnect()
        office.disconnect()
        ShadowAudioRecord.clearSource()
        // Teardown waits until playback and talk-to-all have stopped, so no burst leaks into the
        // next test.
        Host.until { !VoiceRelay.isReceiving && VoiceRelay.talkingAll.value == false }
    }

    private fun push(event: String, data: JSONObject) {
        val acked = AtomicInteger()
        office.emit("office:push", JSONObject().put("to", me).put("event", event).put("data", data),
            Ack { acked.set(1) })
        Host.until { acked.get() == 1 }
    }

    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    /** Holds [button] until the office hears a frame of the burst, releases it, and returns the burst's
     *  start as the office saw it once its end arrived too. */
    private fun hold(button: View): JSONObject {
        touch(button, MotionEvent.ACTION_DOWN)
        Host.until { heard.any { it.first == "voice:start" } }
        // The burst id from the start ties the later frame and end to this press, so events of
        // another burst cannot satisfy the waits.
        val start = heard.first { it.first == "voice:start" }.second
        val bid = start.getInt("bid")
        Host.until { heard.any { it.first == "voice:frame" && it.second.optInt("bid") == bid } }
        touch(button, MotionEvent.ACTION_UP)
        Host.until { heard.any { it.first == "voice:end" && it.second.optInt("bid") == bid } }
        return start
    }

    @Test fun talkToAllGoesOverUdpAndReachesTheOffice() {
        Host.until { VoiceUdp.isUp() }
        val pttButton = home.findViewById<View>(R.id.pttButton)
        val start = hold(pttButton)
        assertEquals("all", start.getString("target"))
        assertTrue(sent.containsAll(listOf("voice:start", "voice:end")))
        // The office got the frames, but none went over the socket: they went UP on the UDP path.
        assertFalse(sent.contains("voice:frame"))
    }

    @Test fun talkToOfficeFallsBackToTheSocketWhenUdpIsOff() {
        Host.until { VoiceUdp.isUp() }
        // Turning UDP off by push forces frames onto the socket, which sent then shows.
        push("voice:udp", JSONObject().put("off", true))
        Host.until { !VoiceUdp.isUp() }
        val start = hold(home.findViewById(R.id.officeButton))
        assertEquals("office", start.getString("target"))
        assertTrue(sent.contains("voice:frame"))
    }

    @Test fun hearsTheOfficeAndShowsWhoIsTalking() {
        Host.until { VoiceUdp.isUp() }  // the office's frames then come DOWN the UDP path
        val enc = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        val acked = AtomicInteger(-1)
        // The office opens its own burst and the server's ack returns its id; the value stays -1
        // until then.
        office.emit("voice:start", JSONObject().put("v", 1).put("target", "all").put("rate", 16000),
            Ack { a -> acked.set((a[0] as JSONObject).getInt("bid")) })
        Host.until { acked.get() >= 0 }
        val bid = acked.get()
        val pcm = ShortArray(320)
        val packet = ByteArray(400)
        for (seq in 0 until 10) {
            // Each frame is 320 samples, 20 ms at 16 kHz, and continues the tone's phase from the
            // previous frame.
            for (i in pcm.indices) pcm[i] = (8000 * sin(2 * Math.PI * 440 * (seq * 320 + i) / 16000)).toInt().toShort()
            // This Opus-encodes one frame into the 400-byte buffer, and only the n bytes it used
            // are sent as the binary payload.
            val n = enc.encode(pcm, 0, 320, packet, 0, packet.size)
            office.emit("voice:frame", JSONObject().put("v", 1).put("bid", bid).put("seq", seq), packet.copyOf(n))
        }
        val label = home.getString(R.string.voice_office_talking_name, "Demo Office")
        Host.until { VoiceRelay.isReceiving && label in Host.texts(home.window.decorView) && Speaker.loud.get() > 0 }
        // seq 9 matches the last of the ten frames sent.
        office.emit("voice:end", JSONObject().put("v", 1).put("bid", bid).put("seq", 9), Ack { })
        // Well before the silence and name time-outs would clear them on their own.
        Host.until(3_000) { !VoiceRelay.isReceiving && label !in Host.texts(home.window.decorView) }
    }

    @Test fun pressWithoutTheServiceSaysWhyAndSendsNothing() {
        val pttButton = home.findViewById<View>(R.id.pttButton)
        // Online, but the service and its socket are gone.
        val cm = home.getSystemService(ConnectivityManager::class.java)
        // The active network is given the internet capability, so the app sees a connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        svc.destroy()
        touch(pttButton, MotionEvent.ACTION_DOWN)
        touch(pttButton, MotionEvent.ACTION_UP)
        assertEquals(home.getString(R.string.voice_not_connected_yet), ShadowToast.getTextOfLatestToast())

        // Half a second gives any late start time to reach the socket or the office before both
        // are checked.
        val settled = System.currentTimeMillis() + 500
        Host.until { System.currentTimeMillis() > settled }
        assertFalse(sent.contains("voice:start"))
        assertTrue(heard.isEmpty())
    }
}
