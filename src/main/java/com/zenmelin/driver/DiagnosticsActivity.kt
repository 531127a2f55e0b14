/*
 * Shows a live diagnostics screen for the location service and lets the driver share the
 * flight-recorder log. onCreate wires the buttons and calls observe. While the screen is started,
 * observe polls the log tail every three seconds and merges six ServiceState flows into a Snap
 * that render prints as a text block. render also reads other ServiceState values directly, so
 * those fields refresh only when one of the combined flows emits.
 */
package com.zenmelin.driver

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenmelin.driver.databinding.ActivityDiagnosticsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagnosticsActivity : BaseActivity() {

    /**
     * Snapshot of the combined flow values. The first combine fills locationOn with true as a
     * placeholder, and the second combine always overwrites it.
     */
    private data class Snap(
        val connected: Boolean, val queued: Int, val speed: Int,
        val updated: Long, val error: String?, val locationOn: Boolean
    )

    private lateinit var b: ActivityDiagnosticsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityDiagnosticsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.close.setOnClickListener { finish() }
        // Pull-to-refresh forces a socket reconnect.
        b.refresh.setOnRefreshListener {
            LocationService.getInstance()?.reconnect()
            // The spinner clears on a fixed 1.5 s timer, whatever the reconnect outcome. If no
            // service instance exists, the reconnect is skipped but the spinner still clears.
            b.refresh.postDelayed({ b.refresh.isRefreshing = false }, 1500)
        }
        b.shareLog.setOnClickListener { shareLog() }
        observe()
    }

    /** Shares the last 3000 flight-recorder lines through the system chooser. */
    private fun shareLog() {
        lifecycleScope.launch {
            // The file read runs on the IO dispatcher. Because the coroutine belongs to
            // lifecycleScope, it is cancelled if the activity is destroyed before the chooser
            // opens.
            val log = withContext(Dispatchers.IO) {
                FlightRecorder.tail(3000).joinToString("\n")
            }
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "ZenmeLin flight log ${BuildConfig.VERSION_NAME}")
                .putExtra(Intent.EXTRA_TEXT,
                    "driver=${Prefs.name(this@DiagnosticsActivity)} app=${BuildConfig.VERSION_NAME}\n$log")
            startActivity(Intent.createChooser(send, null))
        }
    }

    private fun observe() {
        lifecycleScope.launch {
            // Leaving STARTED cancels both the polling loop and the flow collection, and returning
            // to STARTED restarts them, so no work runs while the screen is hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Flight log refresher: reads the last 120 lines off the main
                // thread every 3s while the screen is started.
                launch {
                    while (true) {
                        val tail = withContext(Dispatchers.IO) { FlightRecorder.tail(120) }
                        b.flightText.text = tail.joinToString("\n")
                        delay(3000)
                    }
                }
                // combine emits nothing until every source has produced a value. After that, a
                // change in any source yields a fresh Snap and a full re-render.
                combine(
                    ServiceState.connected,
                    ServiceState.queued,
                    ServiceState.lastSpeed,
                    ServiceState.lastUpdate,
                    ServiceState.lastError
                ) { c, q, s, t, e -> Snap(c, q, s, t, e, true) }
                    .combine(ServiceState.locationServicesOn) { s, l -> s.copy(locationOn = l) }
                    .collect { render(it) }
            }
        }
    }

    /**
     * Zero means no timestamp was recorded. Otherwise the elapsed milliseconds are divided by 1000
     * with truncation, so a time 12,900 ms ago shows as 12.
     */
    private fun ago(epochMs: Long): String = if (epochMs == 0L) getString(R.string.diag_last_fix_none)
        else getString(R.string.diag_last_fix_ago, ((System.currentTimeMillis() - epochMs) / 1000).toInt())

    private fun render(s: Snap) {
        val lastFix = ago(ServiceState.lastFixAt.value)
        val lastAck = ago(ServiceState.lastAckAt.value)
        // gpsRate also truncates: a rate of 1500 ms is shown as 1s.
        b.diagText.text = """
            server: https://api.fleet-server.example
            company: ${Prefs.companyName(this)}
            driver: ${Prefs.name(this)}
            mode: ${Prefs.mode(this)}
            serviceRunning: ${LocationService.getInstance() != null}
            locationServicesOn: ${s.locationOn}
            socketConnected: ${s.connected}
            lastConnectError: ${s.error ?: "—"}
            lastGpsFix: $lastFix
            lastSent: ${ago(s.updated)}
            lastServerAck: $lastAck
            gpsFrozen: ${ServiceState.gpsFrozen.value}
            speed: ${s.speed} km/h
            wakeLock: ${if (ServiceState.wakeLockHeld.value) "held" else "NOT held"}
            pttBroadcast: ${ServiceState.pttAction.value ?: "none seen yet"}
            gpsRate: ${ServiceState.gpsRateMs.value / 1000L}s
            motionWake: ${if (ServiceState.motionWakeAvailable.value) "yes (significant-motion)" else "no (30s parked GPS only)"}
            queuedOffline: ${s.queued}
            appVersion: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})
        """.trimIndent()
    }
}
