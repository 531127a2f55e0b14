/*
 * Sends system broadcasts to the Robolectric application and reads the shadows for what followed:
 * started services, the next AlarmManager alarm, posted notifications and log lines. Each test may
 * first save a signed-in session, then broadcast and idle the main looper. Boot and update should
 * both start LocationService and set the watchdog one minute ahead. Only boot posts a notice.
 * Firing the watchdog restarts the service only when no instance is alive.
 */
package com.zenmelin.driver

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.zenmelin.driver.voicelab.EncodeBench
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/** What the phone itself sends the app: boot, update, the watchdog alarm, the encoder bench. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app get() = Host.app
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Holds the service a test brought up, so tearDown can destroy it; null when none is running.
     */
    private var svc: ServiceController<LocationService>? = null

    @After fun tearDown() { svc?.destroy() }

    private fun signedIn() = Prefs.save(app, Host.BASE, "token", "Novo", "Demo", "tracking")
    /**
     * Idling the main looper lets the receivers run before the test reads their results.
     */
    private fun send(action: String) { app.sendBroadcast(Intent(action)); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Pops the next recorded start, so each call sees a different one; null when none is queued.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className
    /** When the watchdog alarm fires, from now; null when none is set. */
    private fun watchdogIn() = alarms.peekNextScheduledAlarm()?.let {
        assertEquals(TrackingWatchdog.Receiver::class.java.name, shadowOf(it.operation).savedIntent.component?.className)
        it.triggerAtTime - SystemClock.elapsedRealtime()
    }

    @Test fun rebootResumesTrackingArmsTheWatchdogAndSaysSo() {
        signedIn()
        send(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(LocationService::class.java.name, started())
        // Exactly 60 s, because the Robolectric clock does not move between the broadcast and this
        // read.
        assertEquals(60_000L, watchdogIn())
        val n = notices.getNotification(StartupNotifier.NOTIF_ID)
        assertEquals(app.getString(R.string.startup_notif_title), n.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun updateResumesTrackingWithoutANotice() {
        signedIn()
        send(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(LocationService::class.java.name, started())
        assertEquals(60_000L, watchdogIn())
        assertEquals(0, notices.size())
    }

    @Test fun signedOutNothingResumes() {
        send(Intent.ACTION_BOOT_COMPLETED)
        send(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertNull(started())
        assertNull(watchdogIn())
        assertEquals(0, notices.size())
    }

    @Test fun watchdogRestartsOnlyAStoppedService() {
        signedIn()
        send(Intent.ACTION_BOOT_COMPLETED)
        // Host.service also takes the queued start from boot, so the later started() calls only
        // see starts caused by the alarm.
        svc = Host.service()
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(started())
        // With the service alive, the watchdog only sets itself again, RECHECK_MS ahead.
        assertEquals(TrackingWatchdog.RECHECK_MS, watchdogIn())
        svc!!.destroy()
        svc = null
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationService::class.java.name, started())
    }

    @Test fun encoderBenchLogsItsLines() {
        send("com.zenmelin.driver.voicelab.ENCODE_BENCH")
        val lines = ShadowLog.getLogsForTag(EncodeBench.TAG).map { it.msg }
        assertEquals(4, lines.size)
        assertTrue(lines[0].startsWith("device="))
        assertTrue(lines[1].startsWith("Opus c=0: 500 frames"))
        assertTrue(lines[2].startsWith("Opus c=5: 500 frames"))
        assertEquals("done", lines[3])
    }
}
