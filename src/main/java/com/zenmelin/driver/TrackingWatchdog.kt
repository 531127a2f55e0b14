package com.zenmelin.driver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import io.sentry.SentryLevel

/**
 * An alarm that brings tracking back when the system killed the service while the driver is
 * signed in. It re-arms itself on every firing until sign-out cancels it.
 */
object TrackingWatchdog {
    const val RECHECK_MS = 15 * 60_000L

    private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, Receiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun arm(context: Context, delayMs: Long) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Inexact but allowed in doze; a single pending intent means re-arming replaces the alarm.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delayMs, pending(context))
    }

    fun cancel(context: Context) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(context))
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Signed out: the chain ends here.
            if (!Prefs.isLoggedIn(context)) return
            // Re-armed first, so a refused start does not end the chain.
            arm(context, RECHECK_MS)
            if (LocationService.getInstance() != null) return
            Telemetry.crumb("service", "watchdog: tracking was down, restarting")
            try {
                ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
            } catch (e: Exception) {
                Telemetry.event("watchdog start refused: ${e.javaClass.simpleName}", SentryLevel.WARNING)
            }
        }
    }
}
