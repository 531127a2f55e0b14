/*
 * Runs the home screen against the local backend. Solo resets the shared singletons, signs a
 * driver in through the sign-in screen and brings the service and voice up. It can also act as an
 * office socket that records and pushes events. HomeTest then asserts on what the screen shows,
 * what Android was asked to start and what the office receives. Host.until pumps the main looper
 * until each condition holds, because sockets and voice answer on other threads. Every test ends
 * with close.
 */
package com.zenmelin.driver

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlertDialog
import android.app.Instrumentation
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import io.socket.client.Socket
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * One test's solo driver (solo/driver; the home and PTT tests share it). Kotlin objects outlive a
 * test here, so what the screens and the service read starts afresh, and [close] takes down what
 * the test opened: a screen left running would keep collecting the shared state in later tests.
 */
internal class Solo {
    private val screens = mutableListOf<Activity>()
    private var service: ServiceController<LocationService>? = null
    /**
     * The office socket.io client opened by listen; push needs listen to have run first.
     */
    private var office: Socket? = null
    /** The voice events the office receives from this driver, in order (after [listen]). */
    val heard: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Each value is the one a freshly started, idle app would have: disconnected, location
     * services on, no pending office or PTT action, nothing queued and nothing sent.
     */
    init {
        Host.backend()
        VoiceManager.disconnect()
        ServiceState.connected.value = false
        ServiceState.locationServicesOn.value = true
        ServiceState.officeAction.value = null
        ServiceState.pttAction.value = null
        ServiceState.queued.value = 0
        ServiceState.lastSpeed.value = 0
        ServiceState.lastUpdate.value = 0
    }

    /**
     * The sign-in screen is recorded through the seen callback and the returned home screen after
     * it, so close destroys both.
     */
    fun home(user: String = "driver", password: String = "solo123", company: String = "solo") =
        Host.signIn(user, password, company) { screens += it }.also { screens += it } as MainActivity

    fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { screens += it }

    /** Signed in with no screen up, as after a reboot. */
    fun session() {
        // Signs in through the API instead of a screen, then stores token, profile, features and
        // voice engine in Prefs, leaving no activity open.
        val r = Api.login(Host.BASE, "solo", "driver", "solo123")
        Prefs.save(Host.app, Host.BASE, r.token, r.name, r.companyName, r.mode, r.features, "driver", r.voiceEngine)
    }

    /** The service up, its socket and relay voice connected. */
    fun onDuty() {
        // Granted before the service is built, so it starts with location, microphone and
        // notification permission in place.
        shadowOf(Host.app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO, POST_NOTIFICATIONS)
        service = Host.service()
        Host.until { VoiceManager.connected.value }
    }

    fun listen() {
        office = Host.client("office", "office123", "solo").apply {
            for (e in listOf("voice:start", "voice:end")) on(e) { a ->
                val f = (a[0] as JSONObject).opt("from")
                // The sender arrives either as an object with an id or as a bare string. Only
                // events from solo/driver are recorded.
                if (((f as? JSONObject)?.optString("id") ?: f) == "solo/driver") heard += e
            }
        }
    }

    fun push(event: String, data: String = "{}") = office!!.emit("office:push",
        JSONObject().put("to", "solo/driver").put("event", event).put("data", JSONObject(data)))

    /**
     * Order: service, office socket, every screen, then voice, so nothing the test opened stays
     * live.
     */
    fun close() {
        service?.destroy()
        office?.close()
        screens.forEach(Instrumentation()::callActivityOnDestroy)
        VoiceManager.disconnect()
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * JUnit builds a new HomeTest for each test method, so Solo's resets run before every test.
     */
    private val s = Solo()
    private val app get() = Host.app

    @After fun after() = s.close()

    /**
     * Waits until every given string resource appears among the screen's visible texts, in any
     * order.
     */
    private fun shows(a: Activity, vararg res: Int) =
        Host.until { Host.texts(a.window.decorView).containsAll(res.map(a::getString)) }

    private fun key(a: Activity, action: Int, code: Int) = a.dispatchKeyEvent(KeyEvent(action, code))

    @Test fun firstHomeAsksOnceStartsTrackingAndComesOnline() {
        val home = s.home()
        // Fine location and microphone must be asked for in the same permission request.
        val asked = shadowOf(home).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(ACCESS_FINE_LOCATION, RECORD_AUDIO)))
        val battery = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(battery.isShowing && Prefs.batteryAsked(app))
        battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Peek leaves the start queued, so Host.service in onDuty can later take the same intent.
        assertEquals(LocationService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        assertTrue(Host.texts(home.window.decorView).containsAll(listOf("Solo Cabs", home.getString(R.string.voice_talk_all))))
        shows(home, R.string.chip_ws_off, R.string.health_no_connection, R.string.chip_voice_off)
        // Drains every activity start the home screen has made so far and maps each to its action;
        // it is evaluated again on each poll.
        val started = { generateSequence { shadowOf(home).nextStartedActivity }.map { it.action } }
        Host.until { ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in started() }
        s.onDuty()
        // Online, with the next problem in line: location is not allowed in the background.
        shows(home, R.string.chip_ws_on, R.string.chip_voice_on, R.string.health_bg_location)
        // A second home screen must not show the battery dialog again, because Prefs records it
        // was already asked.
        s.open(MainActivity::class.java)
        assertSame(battery, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun healthBannerShowsTheFirstProblemOnly() {
        val home = s.home()
        val banner = home.findViewById<TextView>(R.id.healthBanner)
        // Bumps the queued counter, then waits until the banner shows the expected text, or is
        // hidden when expected is null.
        fun next(expected: Int?) {
            ServiceState.queued.value++
            Host.until { if (expected == null) !banner.isShown else banner.isShown && banner.text == home.getString(expected) }
        }
        // Problems are cleared one at a time in the banner's order: no connection, location off,
        // background location, battery optimization, then none.
        ServiceState.locationServicesOn.value = false
        next(R.string.health_no_connection)
        ServiceState.connected.value = true
        next(R.string.health_location_off)
        ServiceState.locationServicesOn.value = true
        next(R.string.health_bg_location)
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        next(R.string.health_battery)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        next(null)
    }

    @Test fun pttKeyTalksToAll() {
        val home = s.home()
        s.onDuty()
        s.listen()
        // With F9 assigned to PTT, key down is consumed and starts talk to all, and key up ends
        // it. The office sees voice:start and then voice:end.
        Prefs.setKeyAssignment(home, "ptt", KeyEvent.KEYCODE_F9)
        assertTrue(key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F9))
        Host.until { s.heard == listOf("voice:start") }
        key(home, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F9)
        Host.until { s.heard == listOf("voice:start", "voice:end") }
    }

    @Test fun officeDisconnectSaysSoAndComesBack() {
        val home = s.home()
        s.onDuty()
        s.listen()
        // Empties the queued service starts, so the later check only sees a start caused by the
        // disconnect.
        while (shadowOf(app).nextStartedService != null) Unit
        // The office pushes a session disconnect to this driver. Expected result: a toast, both
        // chips off, the reconnect control shown and the service started again.
        s.push("session:disconnected")
        Host.until { ShadowToast.showedToast(home.getString(R.string.office_disconnected)) }
        shows(home, R.string.chip_ws_off, R.string.chip_voice_off, R.string.voice_reconnect)
        assertNotNull(shadowOf(app).nextStartedService)
        home.findViewById<View>(R.id.voiceReconnect).performClick()
        assertEquals(home.getString(R.string.voice_reconnect_started), ShadowToast.getTextOfLatestToast())
        shows(home, R.string.chip_ws_on, R.string.chip_voice_on)
    }

    @Test fun withoutVoiceNoVoiceRowAndSettingsOpens() {
        val home = s.home("novoice", "demo123", "demo")
        assertEquals(View.GONE, home.findViewById<View>(R.id.voiceRow).visibility)
        assertTrue("Demo Transport" in Host.texts(home.window.decorView))
        home.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test fun trackingCardStripAndTalkOverlayShowWhatHappens() {
        val home = s.home()
        val strip = home.findViewById<TextView>(R.id.statusStrip)
        fun strip(vararg parts: String) = Host.until { parts.all { Regex(it).containsMatchIn(strip.text) } }
        shows(home, R.string.tracking_off_duty)
        strip("^Disconnected · GPS on · 0 queued · 0 km/h · nothing sent yet$")
        s.onDuty()
        shows(home, R.string.tracking_on_duty, R.string.tracking_sending)
        // Each update reports 12 m/s, and 12 × 3.6 = 43.2 shows as 43 km/h.
        Host.fix(41.01, 29.0); Host.fix(41.02, 29.0)
        strip("^Connected · GPS on · 0 queued · 43 km/h · \\d+ s ago$")

        val overlay = home.findViewById<View>(R.id.talkOverlay)
        val label = home.findViewById<TextView>(R.id.talkLabel)
        s.listen()
        for ((button, text) in listOf(R.id.pttButton to "Talking to everyone", R.id.officeButton to "Talking to the office")) {
            val v = home.findViewById<View>(button)
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            // Held until the office hears it, as a press must be to go out at all.
            Host.until { overlay.isShown && label.text == text && s.heard.lastOrNull() == "voice:start" }
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            Host.until { !overlay.isShown && s.heard.lastOrNull() == "voice:end" }
        }

        // The socket cut for good (a refused token): fixes wait.
        Prefs.setToken(app, "void")
        // reconnect makes the service use the replaced token, and the backend's refusal turns
        // lastError to unauthorized.
        LocationService.getInstance()!!.reconnect()
        Host.until { ServiceState.lastError.value == "unauthorized" }
        Host.fix(41.03, 29.0); Host.fix(41.04, 29.0)
        // Only the prefix is matched, so speed and age are left unchecked here.
        strip("^Disconnected · GPS on · 2 queued")
    }

    @Test fun sosButtonSendsTheNewestFix() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val home = s.home()
        // A random latitude picks this test's SOS out of any others the backend already holds.
        val lat = 41 + Math.random()
        // An old GPS fix and a newer network one: the newer goes.
        val lm = shadowOf(home.getSystemService(LocationManager::class.java))
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = 40.0; longitude = 28.0; time = System.currentTimeMillis() - 600_000 })
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER)
            .apply { latitude = lat; longitude = 29.5; time = System.currentTimeMillis() })
        home.findViewById<View>(R.id.sosButton).performClick()
        Host.until { ShadowToast.showedToast(home.getString(R.string.sos_sent)) }
        // Reads the office state with an office token; a longitude of 29.5 shows the newer network
        // location was sent.
        val c = URL(Host.BASE + "/api/office/state").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + Api.login(Host.BASE, "solo", "office", "office123").token)
        val all = JSONObject(c.inputStream.bufferedReader().readText()).getJSONArray("sos")
        val sos = (0 until all.length()).map(all::getJSONObject).single { it.optDouble("lat") == lat }
        assertEquals("solo/driver", sos.getString("account"))
        assertEquals(29.5, sos.getDouble("lng"), 0.0)
    }

    @Test fun sosKeyFiresAndAFailedSosSaysSo() {
        val home = s.home()
        Prefs.setKeyAssignment(home, "sos", KeyEvent.KEYCODE_F10)
        key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F10)
        Host.until { ShadowToast.showedToast(home.getString(R.string.sos_sent)) }
        // With the token replaced, the second SOS fails and a toast reports it.
        Prefs.setToken(home, "void")
        key(home, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F10)
        Host.until { ShadowToast.showedToast(home.getString(R.string.sos_failed)) }
    }
}
