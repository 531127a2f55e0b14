/*
 * Covers talk-to-all started outside the home screen, by vendor PTT broadcasts and by the floating
 * mic bubble drawn as an overlay. Each test calls s.session, s.onDuty and usually s.listen, then
 * sends intents or touches and polls the events the office heard. The broadcast path records its
 * last decision in ServiceState.pttAction, which the diagnostics screen shows. A press proven by a
 * KeyEvent makes later bare action names count as repeats. The bubble is found among the shadow
 * window manager's views by its label.
 */
package com.zenmelin.driver

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Talk to all from outside the home screen: vendor PTT broadcasts and the floating mic bubble. */
@RunWith(RobolectricTestRunner::class)
class PttBroadcastTest {
    private val s = Solo()
    private val start = "voice:start"
    private val end = "voice:end"

    @Before fun before() {
        // Both live for the process: a key event or an unstopped screen of an earlier test must not count.
        PttReceiver::class.java.getDeclaredField("filter").apply { isAccessible = true }.set(null, null)
        AppVisibility::class.java.getDeclaredField("started").apply { isAccessible = true }.setInt(AppVisibility, 0)
    }

    @After fun after() = s.close()

    private fun send(i: Intent) {
        Host.app.sendBroadcast(i)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Down and up differ in action and event time, so their identities differ, while one event
     * object sent twice is a repeat.
     */
    private fun key(action: Int) = KeyEvent(7, 7 + action.toLong(), action, KeyEvent.KEYCODE_F12, 0)

    @Test fun vendorBroadcastsOpenAndCloseTheMic() {
        s.session()
        s.onDuty()
        s.listen()
        send(Intent("com.sonim.intent.action.PTT_KEY_DOWN"))
        Host.until { s.heard == listOf(start) }
        send(Intent("com.sonim.intent.action.PTT_KEY_UP"))
        Host.until { s.heard == listOf(start, end) }
        // The toggle action carries its direction in a state extra, here the number 1 for a press
        // and the text released for a release.
        send(Intent(PttKeys.TOGGLE).putExtra("state", 1))
        Host.until { s.heard == listOf(start, end, start) }
        send(Intent(PttKeys.TOGGLE).putExtra("state", "released"))
        Host.until { s.heard == listOf(start, end, start, end) }
        // The last decision reads as action, edge, verdict and the extra used, and the diagnostics
        // screen lists it after pttBroadcast.
        val seen = "android.intent.action.PTT -> UP ACT [state]"
        assertEquals(seen, ServiceState.pttAction.value)
        assertTrue("pttBroadcast: $seen" in s.open(DiagnosticsActivity::class.java).findViewById<TextView>(R.id.diagText).text)
    }

    @Test fun aRepeatedDeliveryDoesNothingAndKeyEventsOutrankBareNames() {
        s.session()
        s.onDuty()
        s.listen()
        val down = Intent(PttKeys.TOGGLE).putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.ACTION_DOWN))
        send(down)
        Host.until { s.heard == listOf(start) }
        send(down)
        // The second delivery has the same key event identity, so it is filtered as a duplicate
        // and starts nothing.
        assertTrue(ServiceState.pttAction.value!!.startsWith("android.intent.action.PTT -> DOWN DUPLICATE"))
        // Once a delivery proved its direction, a bare vendor name is the same press told again.
        send(Intent("com.sonim.intent.action.PTT_KEY_UP"))
        assertTrue(VoiceManager.talkingAll.value)
        send(Intent(PttKeys.TOGGLE).putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.ACTION_UP)))
        Host.until { s.heard == listOf(start, end) }
        // The authoritative delivery is persisted in Prefs.
        assertTrue(Prefs.pttAuthoritative(Host.app))
    }

    private fun bubble(): View? = Shadow.extract<ShadowWindowManagerImpl>(Host.app.getSystemService(WindowManager::class.java)).views
        .singleOrNull { it is TextView && it.text == Host.app.getString(R.string.floating_label) }

    /**
     * Down and event times are the current uptime here, unlike the zero times used elsewhere.
     */
    private fun touch(v: View, action: Int, x: Float = 0f, y: Float = 0f) {
        val now = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test fun bubbleTalksToAllAndStaysWhereDragged() {
        ShadowSettings.setCanDrawOverlays(true)
        s.session()
        s.onDuty()
        s.listen()
        val bubble = bubble()!!
        touch(bubble, MotionEvent.ACTION_DOWN)
        Host.until { s.heard == listOf(start) }
        touch(bubble, MotionEvent.ACTION_UP)
        Host.until { s.heard == listOf(start, end) }
        touch(bubble, MotionEvent.ACTION_DOWN)
        // A move of 100 by 50 turns the press into a drag, and the saved position and the window's
        // x follow it.
        touch(bubble, MotionEvent.ACTION_MOVE, 100f, 50f)
        touch(bubble, MotionEvent.ACTION_UP, 100f, 50f)
        assertEquals(124 to 370, Prefs.floatingPos(Host.app))
        assertEquals(124, (bubble.layoutParams as WindowManager.LayoutParams).x)
        // A drag sends nothing.
        val settled = System.currentTimeMillis() + 1_000
        Host.until { System.currentTimeMillis() > settled }
        assertEquals(listOf(start, end), s.heard)
    }

    @Test fun bubbleStepsAsideForAppScreensAndWhenTurnedOff() {
        ShadowSettings.setCanDrawOverlays(true)
        s.session()
        s.onDuty()
        assertNotNull(bubble())
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A started app screen hides the bubble, and it returns once that screen is destroyed.
        Host.until { bubble() == null }
        home.pause().stop().destroy()
        Host.until { bubble() != null }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settings.get().findViewById<View>(R.id.rowDisplay).performClick()
        // The sixth item in the display dialog turns the floating mic off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5)
        assertFalse(Prefs.floatingMic(Host.app))
        settings.pause().stop().destroy()
        // Idling lets the settings screen's teardown run, and the bubble stays away because the
        // option is off.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(bubble())
    }
}
