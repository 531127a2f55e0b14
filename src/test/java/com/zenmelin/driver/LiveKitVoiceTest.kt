/*
 * Exercises VoiceManager on LiveKit against the local backend. A test signs a driver in and starts
 * voice through the service or directly through startVoice. It then watches the room, the mic
 * track, the voice chip and the played tones. advance moves the fake clock in 250 ms steps, so
 * cooldowns and the 15 s press limit are reached without waiting. Host.until lets real threads
 * catch up. Setup and teardown clear the VoiceRelay and VoiceManager singletons, which outlive
 * each test.
 */
package com.zenmelin.driver

import android.app.Activity
import android.media.ToneGenerator
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** Voice on LiveKit (the SDK stand-in against the backend's tokens): supervision, talk to all and to
 *  the office. Signs in as demo/livekit1. */
@RunWith(RobolectricTestRunner::class)
class LiveKitVoiceTest {
    /**
     * Set by online, so tearDown can destroy the service.
     */
    private var service: ServiceController<LocationService>? = null
    private lateinit var home: Activity
    /**
     * A concurrent list that the test reads while token fetches append to it.
     */
    private val fetches = CopyOnWriteArrayList<Boolean>()

    @Before fun setUp() {
        Host.backend()
        clean()
        // The tone debounce outlives a test while the clock starts again; leave another tone last.
        PttTones.busy()
    }

    @After fun tearDown() {
        service?.destroy()
        clean()
    }

    private fun clean() {
        // Clears any engine switch and the duplicate-identity cooldown and eviction before
        // disconnecting, so no test inherits a wait or a switch.
        VoiceRelay.switching = false
        VoiceRelay.pendingEngine = null
        if (VoiceRelay.active) VoiceRelay.disconnect()
        VoiceManager.disconnect()
        VoiceManager.duplicateIdentityCooldownUntil = 0L
        VoiceManager.pendingEviction = false
        // Drops a leftover wake signal from the channel without blocking.
        VoiceManager.wake.tryReceive()
    }

    /** Signs livekit1 in, runs the service and waits for voice with its mic track primed. */
    private fun online() {
        home = Host.signIn("livekit1", "demo123")
        service = Host.service()
        // A published but muted mic track means the mic is set up and currently closed.
        Host.until { VoiceManager.connected.value && micPub()?.muted == true }
    }

    /** Starts voice as the service does, recording each fetch's fresh flag. */
    private fun startVoice(edit: (Api.VoiceTokens) -> Api.VoiceTokens = { it }) {
        // This lambda is the token source VoiceManager calls. It records fresh, fetches real
        // tokens and lets edit change them before VoiceManager sees them.
        VoiceManager.start(Host.app) { fresh -> fetches.add(fresh); edit(VoiceTokenFetcher(Host.app)(fresh)) }
    }

    private fun room() = VoiceManager.allRoom!!
    private fun micPub() = VoiceManager.allRoom?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
    /**
     * False both when there is no room and when the mic is off.
     */
    private fun mic() = VoiceManager.allRoom?.localParticipant?.isMicrophoneEnabled() == true
    private fun chip() = home.findViewById<TextView>(R.id.chipVoice).text.toString()
    private fun errorTones() = ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_SUP_ERROR }

    private fun touch(id: Int, action: Int) {
        home.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }

    /** Moves the fake clock on by [ms], giving the background threads a moment at each step. */
    private fun advance(ms: Long) {
        // Whole 250 ms steps only: advance(500) makes two steps, and a remainder under 250 ms is
        // dropped. The 5 ms sleep lets other threads react between steps.
        repeat((ms / 250).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(5)
        }
    }

    @Test fun serviceBringsVoiceUpAndTheChipFollowsIt() {
        online()
        // The room joined with the identity the backend's token names.
        assertEquals("demo/livekit1", room().localParticipant.identity?.value)
        Host.until { chip() == home.getString(R.string.chip_voice_on) }
        val first = room()
        // Asking a connected room to reconnect must keep the same room; the 500 ms gives any
        // replacement time to happen.
        VoiceManager.reconnectNow()
        advance(500)
        assertSame("a healthy room is kept", first, VoiceManager.allRoom)
        VoiceManager.disconnect()
        Host.until { chip() == home.getString(R.string.chip_voice_off) }
        // The room is disconnected on the voice thread, after the chip already shows it.
        Host.until { first.state == Room.State.DISCONNECTED }
        val retry = home.findViewById<View>(R.id.voiceReconnect)
        assertTrue(retry.isShown)
        retry.performClick()
        assertEquals(home.getString(R.string.voice_reconnect_started), ShadowToast.getTextOfLatestToast())
        Host.until { VoiceManager.connected.value && chip() == home.getString(R.string.chip_voice_on) }
        assertNotSame(first, VoiceManager.allRoom)
    }

    @Test fun duplicateIdentityWaitsOutTheCooldownThenAsksForAFreshSession() {
        home = Host.signIn("livekit1", "demo123")
        startVoice()
        Host.until { VoiceManager.connected.value }
        val first = room()
        // The same identity joins from elsewhere and takes the room.
        val t = Api.voiceToken(Host.BASE, Prefs.token(Host.app), false)
        val other = LiveKit.create(Host.app)
        runBlocking { other.connect(t.url, t.allToken) }
        Host.until { !VoiceManager.connected.value }
        assertEquals(Room.State.DISCONNECTED, first.state)
        // At 14 s only the first fetch, with fresh false, has happened and no room is held. 1.5 s
        // more passes the cooldown, and the retry fetches with fresh true.
        advance(14_000)
        assertEquals(listOf(false), fetches)
        assertNull(VoiceManager.allRoom)
        advance(1_500)
        Host.until { VoiceManager.connected.value }
        assertEquals(listOf(false, true), fetches)
        // The fresh session takes the identity back, so the other room is the one dropped.
        assertEquals(Room.State.DISCONNECTED, other.state)
    }

    @Test fun accountWithoutVoiceStopsTheSupervisor() {
        home = Host.signIn("novoice", "demo123")
        Prefs.setVoiceEngine(Host.app, "livekit")
        startVoice()
        Host.until { fetches.size == 1 }
        // Any other failure is retried within 5 s.
        advance(20_000)
        // After 20 s of fake time there is still one fetch, so the supervisor stopped instead of
        // retrying.
        assertEquals(listOf(false), fetches)
        assertNull(VoiceManager.allRoom)
    }

    @Test fun reconnectStalledOver8sIsReplaced() {
        online()
        val stuck = room()
        // Forcing RECONNECTING and posting the event imitates a reconnect that never finishes.
        stuck.state = Room.State.RECONNECTING
        stuck.events.tryPostEvent(RoomEvent.Reconnecting(stuck))
        Host.until { chip() == home.getString(R.string.chip_voice_retry) }
        val since = System.currentTimeMillis()
        Host.until { VoiceManager.allRoom.let { it != null && it !== stuck } && VoiceManager.connected.value }
        // Asserting over 7 s of real time leaves slack below the 8 s stall limit.
        assertTrue(System.currentTimeMillis() - since > 7_000)
        Host.until { chip() == home.getString(R.string.chip_voice_on) }
        assertEquals(Room.State.DISCONNECTED, stuck.state)
    }

    @Test fun holdingPttOpensTheMicUntilReleaseAndA15sPressIsCut() {
        online()
        touch(R.id.pttButton, MotionEvent.ACTION_DOWN)
        Host.until { mic() }
        assertTrue(VoiceManager.talkingAll.value)
        touch(R.id.pttButton, MotionEvent.ACTION_UP)
        Host.until { !mic() }
        touch(R.id.pttButton, MotionEvent.ACTION_DOWN)
        Host.until { mic() }
        // At 14 s the press is still open with no error tone. Past 15 s, talk to all is cut with
        // one error tone, and the mic closes within 2 s.
        advance(14_000)
        assertTrue(mic())
        assertEquals(0, errorTones())
        advance(1_500)
        assertFalse(VoiceManager.talkingAll.value)
        assertEquals(1, errorTones())
        Host.until(2_000) { !mic() }
        touch(R.id.pttButton, MotionEvent.ACTION_UP)
    }

    @Test fun officePressRestrictsTheAudienceFirstAndFailsClosedWithoutOffice() {
        online()
        val local = room().localParticipant
        var atOpen: Pair<Boolean, List<String?>>? = null
        // Unconfined: reads the permissions at the very moment the mic opens.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            room().events.events.collect {
                if (it is RoomEvent.TrackUnmuted && it.participant === local)
                    // Records whether everyone was allowed, and which identities had permission,
                    // at the instant the mic track is unmuted.
                    atOpen = local.allParticipantsAllowed to local.trackPermissions.map { p -> p.participantIdentity }
            }
        }
        touch(R.id.officeButton, MotionEvent.ACTION_DOWN)
        Host.until { mic() }
        watch.cancel()
        // When the mic opened, the audience was already limited to the office identity.
        assertEquals(false to listOf("demo/office"), atOpen)
        assertTrue(VoiceManager.talkingOffice.value)
        touch(R.id.officeButton, MotionEvent.ACTION_UP)
        // After release, the mic closes and the audience is open to all again.
        Host.until { !mic() && local.allParticipantsAllowed }

        // Tokens that name no office: the press is refused with the mic closed.
        VoiceManager.disconnect()
        // Tokens with no office ids: the press gets one error tone, the mic stays shut through 500
        // ms and no restriction is applied.
        startVoice { it.copy(officeIds = emptyList()) }
        Host.until { VoiceManager.connected.value && micPub()?.muted == true }
        touch(R.id.officeButton, MotionEvent.ACTION_DOWN)
        Host.until { errorTones() == 1 }
        advance(500)
        assertFalse(mic())
        assertFalse(VoiceManager.talkingOffice.value)
        assertTrue(room().localParticipant.allParticipantsAllowed)
        touch(R.id.officeButton, MotionEvent.ACTION_UP)
    }
}
