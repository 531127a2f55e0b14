/*
 * Drives office pushes to one signed-in relay driver end to end: the office client emits
 * office:push naming the driver, and each test waits for the backend's ack before checking the
 * app. Setup starts the backend and listens for the driver's voice start and end events. It then
 * resets the voice engine to relay, grants permissions, signs in, starts the location service and
 * waits until push-to-talk reports no problem. Tests press and release the home screen's talk
 * button with synthetic touches and poll shared state in VoiceManager, VoiceRelay and Prefs.
 */
package com.zenmelin.driver

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.view.MotionEvent
import io.socket.client.Ack
import io.socket.client.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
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
import org.robolectric.shadows.ShadowToast

/** The office's pushes to a signed-in driver (demo/relay2), through the real service and home screen. */
@RunWith(RobolectricTestRunner::class)
class OfficePushTest {
    private val me = "demo/relay2"
    private lateinit var office: Socket
    private lateinit var home: Activity
    private lateinit var svc: ServiceController<LocationService>
    /** The driver's voice events the office client received. */
    private val heard = ConcurrentLinkedQueue<String>()

    @Before fun up() {
        Host.backend()
        office = Host.client()
        // The sender may arrive as an object with an id or as a bare string, so both forms are
        // compared with the driver's id, and only this driver's events are recorded.
        for (event in listOf("voice:start", "voice:end")) office.on(event) { a ->
            val from = (a[0] as JSONObject).opt("from")
            if (((from as? JSONObject)?.optString("id") ?: from) == me) heard += event
        }
        // An engine switch an earlier run left behind would apply at this sign-in.
        push("voice:engine", JSONObject().put("engine", "relay"))
        // Granted up front, so the home screen asks for nothing and the microphone records.
        shadowOf(Host.app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO, POST_NOTIFICATIONS)
        home = Host.signIn("relay2", "demo123")
        svc = Host.service()
        Host.until { VoiceManager.pttProblem(home) == null }
    }

    @After fun down() {
        svc.destroy()
        office.close()
        VoiceManager.disconnect()
    }

    /**
     * This waits only for the backend's acknowledgement, not for the app to act on the push, so
     * each reaction still needs its own Host.until.
     */
    private fun push(event: String, data: JSONObject = JSONObject()) {
        val acked = AtomicBoolean()
        office.emit("office:push", JSONObject().put("to", me).put("event", event).put("data", data), Ack { acked.set(true) })
        Host.until { acked.get() }
    }

    private fun ptt(action: Int) {
        // The touch event has zero times and coordinates because only its action matters to the
        // button.
        home.findViewById<android.view.View>(R.id.pttButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }

    @Test fun sessionEndSignsOutToTheLoginScreen() {
        push("session:end", JSONObject().put("reason", "expired"))
        val login = Host.next(home, LoginActivity::class.java)
        assertFalse(Prefs.isLoggedIn(login))
        // Signing out also makes the location service stop itself.
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        assertTrue(Host.texts(login.window.decorView).contains(login.getString(R.string.session_expired)))
    }

    @Test fun muteCutsTheHeldPressAndRefusesTheNext() {
        ptt(MotionEvent.ACTION_DOWN)
        Host.until { "voice:start" in heard }
        assertTrue(VoiceManager.talkingAll.value)
        push("voice:mute", JSONObject().put("muted", true))
        Host.until { "voice:end" in heard }
        // The home screen's blocked banner, with both talk buttons dimmed.
        Host.until { home.findViewById<android.view.View>(R.id.voiceBlocked).isShown }
        assertEquals(.35f, home.findViewById<android.view.View>(R.id.officeButton).alpha)
        // The release comes after the mute, and the problem stays set, so the next press below is
        // refused with a toast.
        ptt(MotionEvent.ACTION_UP)
        assertEquals(R.string.voice_muted_by_office, VoiceManager.pttProblem(home))
        ptt(MotionEvent.ACTION_DOWN)
        assertEquals(home.getString(R.string.voice_muted_by_office), ShadowToast.getTextOfLatestToast())
        ptt(MotionEvent.ACTION_UP)
        assertFalse(VoiceManager.talkingAll.value)
        // This unmutes again and waits until the button works, so no mute is left behind.
        push("voice:mute", JSONObject().put("muted", false))
        Host.until { VoiceManager.pttProblem(home) == null }
    }

    @Test fun engineSwitchFollowsTheOffice() {
        ptt(MotionEvent.ACTION_DOWN)
        Host.until { "voice:start" in heard }
        push("voice:engine", JSONObject().put("engine", "livekit"))
        // The live press ends as the relay hands over.
        Host.until { Prefs.voiceEngine(home) == "livekit" && !VoiceRelay.active && !VoiceRelay.switching && "voice:end" in heard }
        ptt(MotionEvent.ACTION_UP)
        // Switching back must reconnect the relay before the second press below can reach the
        // office.
        push("voice:engine", JSONObject().put("engine", "relay"))
        Host.until { Prefs.voiceEngine(home) == "relay" && VoiceRelay.active && !VoiceRelay.switching }
        ptt(MotionEvent.ACTION_DOWN)
        Host.until { heard.count { it == "voice:start" } == 2 }
        ptt(MotionEvent.ACTION_UP)
    }
}
