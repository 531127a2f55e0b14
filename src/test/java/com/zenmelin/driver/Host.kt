package com.zenmelin.driver

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** What the tests and the launcher need of the app's host: the backend stand-in, time, screens. */
object Host {
    const val BASE = "https://dispatch.example"
    private val backendDir = File(System.getProperty("user.dir"), "stubs/backend")

    val app: DriverApp get() = RuntimeEnvironment.getApplication() as DriverApp

    /** Starts the backend stand-in unless one already answers on port 443. */
    @Synchronized fun backend() {
        if (listening()) return
        val log = File(System.getProperty("user.dir"), "target/backend.log")
        val p = ProcessBuilder("bash", File(backendDir, "start.sh").path)
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val end = System.currentTimeMillis() + 30_000
        while (!listening()) {
            check(p.isAlive && System.currentTimeMillis() < end) { "backend did not start: ${log.readText()}" }
            Thread.sleep(100)
        }
    }

    private fun listening() = try {
        java.net.Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 300) }; true
    } catch (e: Exception) { false }

    /** Runs the main looper, its clock following real time, until [cond] holds. */
    fun until(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            Thread.sleep(25)
        }
    }

    /** A fix two seconds after the previous one, as the phone's [provider] reports it. */
    fun fix(lat: Double, lng: Double, provider: String = LocationManager.GPS_PROVIDER) {
        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofSeconds(2))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(provider).apply {
            latitude = lat; longitude = lng; speed = 12f; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        main.idle()
    }

    /** Signs [user] in on the sign-in screen as a driver would (after [seen] looked at it), and returns
     *  the home screen. */
    fun signIn(user: String, password: String, company: String = "demo", seen: (Activity) -> Unit = {}): Activity {
        val login = open(Robolectric.buildActivity(LoginActivity::class.java).setup())
        seen(login)
        login.findViewById<TextView>(R.id.companyCode).text = company
        login.findViewById<TextView>(R.id.username).text = user
        login.findViewById<TextView>(R.id.password).text = password
        login.findViewById<View>(R.id.loginButton).performClick()
        return next(login, MainActivity::class.java)
    }

    /** Opens the screen [from] started last. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        until { shadowOf(from).peekNextStartedActivity() != null }
        return open(Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup())
    }

    /** Runs the service the way the system would after startForegroundService. */
    fun service(): ServiceController<LocationService> {
        val intent = shadowOf(app).nextStartedService ?: Intent(app, LocationService::class.java)
        return Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
    }

    /** A socket.io client signed in as [user] (an office account by default). */
    fun client(user: String = "office", password: String = "office123", company: String = "demo"): Socket {
        val token = Api.login(BASE, company, user, password).token
        val s = IO.socket(BASE, IO.Options().apply { auth = mapOf("token" to token); forceNew = true })
        s.connect()
        until { s.connected() }
        return s
    }

    /** The texts a person sees on a screen, in layout order. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    /** Screens signIn and next opened, with the test (application) each belongs to. */
    private val screens = mutableListOf<Pair<DriverApp, ActivityController<*>>>()

    /** Keeps [c] and closes the screens earlier tests left open: their observers of the shared
     *  state (ServiceState, VoiceManager) would act in this test too. */
    private fun <T : Activity> open(c: ActivityController<T>): T {
        screens.removeAll { (a, s) -> (a !== app).also { if (it) runCatching { s.pause().stop().destroy() } } }
        screens += app to c
        return c.get()
    }
}
