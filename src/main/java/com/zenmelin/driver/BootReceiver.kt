package com.zenmelin.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * Brings the shift back after a device reboot or app update -the working day
 * doesn't wait for a tap on the icon.
 *
 * QUICKBOOT_POWERON covers the HTC/many-OEM "fast boot" broadcast; BOOT
 * covers the standard one.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is ignored.
        val action = intent.action ?: return
        // Three actions count as a boot, two of them vendor fast-boot variants; the update action
        // only fires for this app's own package.
        val boot = action == Intent.ACTION_BOOT_COMPLETED ||
            action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == "com.htc.intent.action.QUICKBOOT_POWERON"
        val update = action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!boot && !update) return
        // No session -DON'T start, so a logged-out driver isn't put back on duty.
        if (!Prefs.isLoggedIn(context)) return

        // The crumb and the watchdog come before the start attempt, so both happen even when the
        // start throws.
        Telemetry.crumb("service", if (boot) "resumed after device reboot" else "resumed after app update")
        // Alarms don't survive a reboot or an update: rearm the watchdog.
        TrackingWatchdog.arm(context, 60_000L)

        // startForegroundService right here, in a direct response to the
        // broadcast.
        try {
            ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
        } catch (e: Exception) {
            // A failed boot start must never cost the driver more than one crumb.
            Telemetry.event("boot start refused: ${e.javaClass.simpleName}")
        }
        // Announce only after a reboot, not after an update.
        if (boot) StartupNotifier.announce(context)
    }
}
