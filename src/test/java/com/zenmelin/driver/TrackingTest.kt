/*
 * Tests position tracking end to end under Robolectric. Fixes travel from LocationService to the
 * test backend, and the office's view, read back over REST with an office account's token,
 * confirms what arrived. ServiceState holds shared values that the service writes and the tests
 * poll with Host.until, so reset clears them before and after each test. onDuty signs novoice in
 * directly through Api, saves the session with a chosen server base and starts the service; an
 * unreachable base drives the offline paths.
 */
package com.zenmelin.driver

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Position tracking, settings and diagnostics as demo/novoice (no voice); the office's view by REST. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val app get() = Host.app
    private var svc: ServiceController<LocationService>? = null
    /**
     * Lazy, so the office login runs only in tests that read the office view, and only after setUp
     * has started the backend.
     */
    private val officeToken by lazy { Api.login(Host.BASE, "demo", "office", "office123").token }

    @Before fun setUp() {
        Host.backend()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        reset()
    }

    @After fun tearDown() { svc?.destroy(); reset() }

    /**
     * ServiceState values outlive a test, so without this a leftover connected flag or ack time
     * would satisfy the next test's waits too early.
     */
    private fun reset() = ServiceState.run {
        connected.value = false; queued.value = 0; lastAckAt.value = 0; lastFixAt.value = 0
        lastUpdate.value = 0; gpsRateMs.value = 0; lastError.value = null; gpsFrozen.value = false
    }

    /** Signs novoice in behind the screens with its service dialling [base]. */
    private fun onDuty(base: String = Host.BASE): Api.LoginResult =
        Api.login(Host.BASE, "demo", "novoice", "demo123").also { save(base, it); svc = Host.service() }

    private fun save(base: String, r: Api.LoginResult) =
        Prefs.save(app, base, r.token, r.name, r.companyName, r.mode, r.features, "novoice", r.voiceEngine)

    /**
     * Drivers are keyed as company/user in the drivers object, and the online array lists the same
     * keys.
     */
    private fun office(): JSONObject = URL("${Host.BASE}/api/office/state").openConnection().run {
        setRequestProperty("Authorization", "Bearer $officeToken")
        JSONObject(getInputStream().bufferedReader().readText())
    }
    private fun me() = office().getJSONObject("drivers").optJSONObject("demo/novoice")
    /**
     * A driver with no entry yet counts as zero fixes.
     */
    private fun count() = me()?.getInt("count") ?: 0
    private fun last() = me()!!.getJSONObject("last").let { it.getDouble("lat") to it.getDouble("lng") }
    private fun online() = office().getJSONArray("online").let { a -> (0 until a.length()).any { a[it] == "demo/novoice" } }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Each settings row holds its own value TextView; this reads that view's text.
     */
    private fun value(a: Activity, row: Int) = a.findViewById<View>(row).findViewById<TextView>(R.id.value).text.toString()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Opens the row's dialog, clicks the item at that index, and idles the main looper so the
     * choice is applied before the caller checks it.
     */
    private fun pick(a: Activity, row: Int, item: Int) {
        a.findViewById<View>(row).performClick()
        shadowOf(dialog()).clickOnItem(item)
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun diagnostics(from: Activity): DiagnosticsActivity {
        from.findViewById<View>(R.id.rowDiagnostics).performClick()
        return Host.next(from, DiagnosticsActivity::class.java)
    }
    private fun pause(ms: Long) = (System.currentTimeMillis() + ms).let { end -> Host.until { System.currentTimeMillis() > end } }
    private fun shown(a: Activity, id: Int, vararg parts: String) {
        val v = a.findViewById<TextView>(id)
        // Each part is a regex, and all must match within 8000 ms, so text that fills in later
        // still passes.
        Host.until(8_000) { parts.all { Regex(it).containsMatchIn(v.text) } }
    }

    @Test fun fixReachesTheOfficeAndIsAcked() {
        Host.signIn("novoice", "demo123")
        svc = Host.service()
        Host.until { ServiceState.connected.value }
        val before = count()
        Host.fix(52.5201, 13.4051)
        // An ack together with an empty queue means the fix was delivered, not only sent.
        Host.until { ServiceState.lastAckAt.value > 0 && ServiceState.queued.value == 0 }
        assertEquals(52.5201 to 13.4051, last())
        assertEquals(before + 1, count())
    }

    @Test fun offlineFixesQueueSurviveARestartAndArriveOnce() {
        // The unreachable base keeps the service from connecting, so fixes queue instead of being
        // sent.
        val login = onDuty("https://offline.example")
        Host.until { ServiceState.lastError.value != null }
        val before = count()
        Host.fix(52.50, 13.40); Host.fix(52.51, 13.41); Host.fix(52.52, 13.42)
        assertEquals(3, ServiceState.queued.value)
        val diag = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        shown(diag, R.id.diagText, "socketConnected: false", "lastServerAck: never", "queuedOffline: 3")
        // After the service is destroyed, the three queued fixes must be readable from
        // OutboxStore.
        svc!!.destroy()
        val store = OutboxStore.forContext(app)
        Host.until { store.load().size == 3 }
        // A position from yesterday's shift is too old to send.
        val old = JSONObject().put("lat", 1.0).put("lng", 1.0).put("ts", System.currentTimeMillis() - 25 * 3_600_000L)
        // The stale entry goes first, and only the three fresh fixes may reach the office.
        store.save(listOf(old.toString()) + store.load())
        // Saving the reachable base and starting a new service makes it drain the stored queue.
        save(Host.BASE, login)
        svc = Host.service()
        Host.until { ServiceState.connected.value && ServiceState.queued.value == 0 }
        Host.until { count() >= before + 3 }
        // The pause gives any duplicate send time to land before the count must be exactly three
        // more.
        pause(500)
        assertEquals(before + 3, count())
        assertEquals(52.52 to 13.42, last())
    }

    @Test fun refusedTokenIsRetriedWithTheCurrentOne() {
        val login = Api.login(Host.BASE, "demo", "novoice", "demo123")
        // The saved token is refused and the service reports unauthorized. After setToken it
        // connects with the new token, without a restart.
        save(Host.BASE, login.copy(token = "stale"))
        svc = Host.service()
        Host.until { ServiceState.lastError.value == "unauthorized" }
        Prefs.setToken(app, login.token)
        Host.until { ServiceState.connected.value }
    }

    @Test fun diagnosticsShowFixAndAckAgesQueueAndTheRateLowPowerSets() {
        onDuty()
        Host.until { ServiceState.connected.value }
        Host.fix(52.53, 13.43)
        Host.until { ServiceState.lastAckAt.value > 0 }
        val s = settings()
        assertTrue(value(s, R.id.rowTracking).endsWith("GPS every 2 s"))
        shown(diagnostics(s), R.id.diagText, "lastGpsFix: \\d+ s ago", "lastServerAck: \\d+ s ago",
            "queuedOffline: 0", "gpsRate: 2s")
        // Item 2 of the tracking dialog sets a 15 s GPS interval, which the diagnostics then show
        // as gpsRate.
        pick(s, R.id.rowTracking, 2)
        assertTrue(value(s, R.id.rowTracking).endsWith("GPS every 15 s"))
        shown(diagnostics(s), R.id.diagText, "gpsRate: 15s")
    }

    @Test fun silentGpsFallsBackToTheNetworkAndIsReportedFrozen() {
        onDuty()
        Host.until { ServiceState.connected.value }
        // 200 s of main-looper time pass with no GPS fix. That is enough for the service to mark
        // GPS frozen and report a 30 s rate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200))
        val diag = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        shown(diag, R.id.diagText, "gpsFrozen: true", "gpsRate: 30s")
        // A network-provider fix still reaches the office.
        Host.fix(52.54, 13.44, LocationManager.NETWORK_PROVIDER)
        Host.until { ServiceState.lastAckAt.value > 0 }
        assertEquals(52.54 to 13.44, last())
        // A GPS fix restores the 2 s rate and clears the frozen flag before the asserts run.
        Host.fix(52.55, 13.45)
        assertEquals(2_000L, ServiceState.gpsRateMs.value)
        assertFalse(ServiceState.gpsFrozen.value)
    }

    @Test fun diagnosticsLogRefreshReconnectsAndShareSendsTheLog() {
        onDuty()
        Host.until { ServiceState.connected.value }
        val diag = diagnostics(settings())
        shown(diag, R.id.flightText, "\\[service\\] tracking started", "\\[socket\\] connected")
        // Kept so that the socket made by the refresh can be told apart from the first one.
        val first = LocationService.getInstance()!!.voiceSocket()
        val pull = diag.findViewById<SwipeRefreshLayout>(R.id.refresh)
        pullDown(pull)
        assertTrue(pull.isRefreshing)
        // The widget calls its listener once the spinner has settled, an animation this host never runs.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // The refresh must bring up a new, connected voice socket, and only then does the spinner
        // stop.
        Host.until { LocationService.getInstance()!!.voiceSocket().let { it != null && it !== first && it.connected() } }
        Host.until { !pull.isRefreshing }
        shown(diag, R.id.flightText, "reconnect requested")
        diag.findViewById<View>(R.id.shareLog).performClick()
        Host.until { shadowOf(diag).peekNextStartedActivity() != null }
        // Share starts a chooser whose wrapped EXTRA_INTENT is the ACTION_SEND carrying the log
        // text.
        val send = shadowOf(diag).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("reconnect requested"))
    }

    private fun pullDown(v: View) {
        val t = SystemClock.uptimeMillis()
        // One gesture at x 100: down at y 10, three moves down to 800, then up, all stamped with
        // the same time.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 400f,
            MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f)
            .forEach { (a, y) -> v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 100f, y, 0)) }
    }

    @Test fun signOutStopsTrackingForGoodAndOpensTheLoginScreen() {
        onDuty()
        // Waiting until the office lists the driver online makes the later drop to offline a real
        // change.
        Host.until { ServiceState.connected.value && online() }
        val s = settings()
        s.findViewById<View>(R.id.rowLogout).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val login = Host.next(s, LoginActivity::class.java)
        assertTrue(login.findViewById<View>(R.id.loginButton).isShown)
        assertFalse(Prefs.isLoggedIn(app))
        // The service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(svc!!.get()).isStoppedBySelf)
        // The watchdog alarm the service armed, should the system still fire it, brings nothing back.
        shadowOf(app.getSystemService(AlarmManager::class.java)).run { scheduledAlarms.forEach(::fireAlarm) }
        shadowOf(Looper.getMainLooper()).idle()
        // Firing the alarms started no service.
        assertNull(shadowOf(app).nextStartedService)
        Host.until { !online() }
        // The driver must stay offline for three more seconds, so nothing reconnects after the
        // sign-out.
        pause(3_000)
        assertFalse(online())
    }

    @Test fun assignedKeyAndDisplayChoicesStayAfterSignOut() {
        Prefs.save(app, Host.BASE, "token", "Novo", "Demo", "tracking")
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val s = c.get()
        pick(s, R.id.rowButtons, 0)
        val keys = dialog()
        // Back leaves the key dialog open; the next key pressed is taken as the PTT key and closes
        // the dialog.
        keys.window!!.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(keys.isShowing)
        keys.window!!.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(keys.isShowing)
        // The host names keys by number where a phone says VOLUME_DOWN.
        val name = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_DOWN).removePrefix("KEYCODE_")
        assertEquals("Key set: $name", ShadowToast.getTextOfLatestToast())
        assertEquals("PTT: $name · SOS: not assigned", value(s, R.id.rowButtons))
        // The two display picks end as large text with the light theme, both shown on one row.
        pick(s, R.id.rowDisplay, 1)
        pick(c.get(), R.id.rowDisplay, 3)
        // Sign-out keeps the key and display choices, which a fresh settings screen reads back.
        Prefs.logout(app)
        val again = settings()
        assertEquals("PTT: $name · SOS: not assigned", value(again, R.id.rowButtons))
        assertEquals("Large text · Light theme", value(again, R.id.rowDisplay))
    }
}
