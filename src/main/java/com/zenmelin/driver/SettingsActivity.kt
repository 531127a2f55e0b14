/*
 * Shows the driver's settings as a fixed list of rows. render() fills each row from Prefs, system
 * permission state and ServiceState, and it runs again on every resume and after each in-app
 * change, so the summaries follow the current state. Tapping a row opens an AlertDialog list whose
 * choices write to Prefs and then re-render, recreate the activity (font and theme), or tell the
 * running LocationService. System settings screens open through open(), which turns a missing
 * screen into a toast. Sign-out stops location and voice, clears Prefs, cancels the watchdog and
 * starts LoginActivity in a fresh task.
 */
package com.zenmelin.driver

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zenmelin.driver.databinding.ActivitySettingsBinding
import com.zenmelin.driver.databinding.RowSettingBinding

/**
 * Settings as rows, not tabs. Each row drills in. Rendered from state on every onResume so a
 * driver who grants something in system settings and comes back sees it reflected.
 */
class SettingsActivity : BaseActivity() {

    /**
     * Set once in onCreate before the first render(); every row and the footer are reached through
     * it.
     */
    private lateinit var b: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.back.setOnClickListener { finish() }
        // onResume follows onCreate, so on first display render() runs twice; the second pass just
        // rewrites the same values.
        render()
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        // Worked out once per render and used only in the account row's value text.
        val mode = modeName(Prefs.mode(this))
        // 1. Account
        row(b.rowAccount, Prefs.name(this), getString(R.string.account_row_value, Prefs.companyName(this), mode))
        // 2. Tracking
        row(b.rowTracking, getString(R.string.settings_row_tracking), trackingSummary(),
            onClick = { trackingActions() })
        // 3. Display
        row(b.rowDisplay, getString(R.string.settings_row_display),
            getString(R.string.display_row_value,
                getString(if (Prefs.fontScale(this) > 1.0f) R.string.font_large else R.string.font_normal),
                themeName()),
            onClick = { displayActions() })
        // 4. Buttons (key assignments)
        row(b.rowButtons, getString(R.string.settings_row_buttons),
            buttonsSummary(), onClick = { assignKeysDialog() })
        // 5. Diagnostics
        row(b.rowDiagnostics, getString(R.string.settings_row_diagnostics),
            getString(if (ServiceState.connected.value) R.string.settings_diag_connected
            else R.string.settings_diag_disconnected),
            onClick = { startActivity(Intent(this, DiagnosticsActivity::class.java)) })
        // 6. Sign out (danger colour)
        row(b.rowLogout, getString(R.string.settings_row_logout), "", danger = true,
            onClick = { confirmLogout() })
        // Version footer
        b.versionFooter.text = getString(R.string.version_footer, BuildConfig.VERSION_NAME,
            Prefs.baseUrl(this).removePrefix("https://"))
    }

    /** Fill a row. [onClick] non-null shows a chevron; null makes it inert. */
    private fun row(rb: RowSettingBinding, title: String, value: String,
                    danger: Boolean = false, onClick: (() -> Unit)? = null) {
        rb.title.text = title
        rb.value.text = value
        // Only the sign-out row passes danger, so each row binding gets the same flag on every
        // render and the colour is never reset.
        if (danger) rb.title.setTextColor(ContextCompat.getColor(this, R.color.danger))
        if (onClick == null) {
            // Clearing the listener alone does not stop the row from taking focus or showing a
            // press effect, so clickable, focusable and foreground are cleared as well. That
            // leaves the account row fully inert.
            rb.root.setOnClickListener(null)
            rb.root.isClickable = false
            rb.root.isFocusable = false
            rb.root.foreground = null
            rb.chevron.visibility = View.GONE
        } else {
            // setOnClickListener also makes the view clickable again, so this branch needs no
            // explicit isClickable = true.
            rb.root.setOnClickListener { onClick() }
            rb.chevron.visibility = View.VISIBLE
            if (danger) rb.chevron.setTextColor(ContextCompat.getColor(this, R.color.danger))
        }
    }

    private fun modeName(m: Mode) = getString(when (m) {
        Mode.TAXI -> R.string.mode_taxi
        Mode.TRACKING -> R.string.mode_tracking
        Mode.JOBS -> R.string.mode_jobs
    })

    /** Readable name of an assigned key code, or the "unassigned" label when there is none. */
    private fun keyName(code: Int?): String {
        if (code == null) return getString(R.string.key_unassigned)
        // For example, KEYCODE_VOLUME_UP becomes VOLUME_UP. A code with no symbolic name comes
        // back from keyCodeToString as its plain number, which passes through unchanged.
        return KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_")
    }

    /**
     * Reads both stored assignments live, so the row reflects changes made in assignKeyDialog once
     * render() runs.
     */
    private fun buttonsSummary(): String = getString(R.string.settings_row_buttons_value,
        keyName(Prefs.keyAssignment(this, "ptt")), keyName(Prefs.keyAssignment(this, "sos")))

    private fun assignKeysDialog() {
        // The first element is the key under which Prefs stores the assignment, and the second is
        // the label shown. The list order fixes the item indexes used below.
        val actions = listOf("ptt" to "PTT", "sos" to "SOS")
        val items = actions.map { (action, label) ->
            "$label: ${keyName(Prefs.keyAssignment(this, action))}" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.assign_keys_title))
            .setItems(items) { _, which ->
                val (action, label) = actions[which]
                // which is the tapped item's index, and items was built from actions in the same
                // order, so it picks the matching action.
                assignKeyDialog(action, label)
            }
            .show()
    }

    private fun assignKeyDialog(action: String, label: String) {
        // Not cancelable, so a tap outside the dialog or the Back key cannot close it. The user
        // leaves by pressing a key, Clear or Cancel.
        val dlg = AlertDialog.Builder(this)
            .setTitle(label)
            .setMessage(getString(R.string.assign_key_listen))
            .setNeutralButton(getString(R.string.assign_key_clear)) { _, _ ->
                Prefs.clearKeyAssignment(this, action); render() }
            .setNegativeButton(getString(R.string.action_cancel), null)
            .setCancelable(false)
            .create()
        // Only ACTION_DOWN assigns, so the matching ACTION_UP does not record the key a second
        // time. Returning true consumes the key; returning false lets the dialog handle it as
        // usual.
        dlg.setOnKeyListener { d, keyCode, event ->
            // The Back key is never assigned.
            if (event.action == KeyEvent.ACTION_DOWN && keyCode != KeyEvent.KEYCODE_BACK) {
                Prefs.setKeyAssignment(this, action, keyCode)
                Telemetry.crumb("keys", "assigned $action", mapOf("keyCode" to keyCode))
                Toast.makeText(this, getString(R.string.assign_key_done, keyName(keyCode)),
                    Toast.LENGTH_SHORT).show()
                d.dismiss()
                // Refreshes the Buttons row so its summary shows the new key right away.
                render()
                true
            } else false
        }
        dlg.show()
    }

    // ── Build-mode override ───────────────────────────────────────────────────────────────────
    private fun modeOverrideDialog() {
        val modes = listOf(Mode.TAXI, Mode.TRACKING, Mode.JOBS)
        val items = (modes.map { modeName(it) } + getString(R.string.mode_override_clear)).toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.mode_override_title))
            .setItems(items) { _, which ->
                Prefs.setModeOverride(this, modes.getOrNull(which))
                // Re-render so the account row reflects the override immediately.
                render()
            }
            .show()
    }

    private fun batteryIgnored(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        // True when the app is on the system's battery-optimisation whitelist; this drives the
        // battery text in the tracking summary.
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Below Android 10 (Q) there is no separate background-location permission, so that case
     * counts as allowed.
     */
    private fun bgLocationOk(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    /** Background location, battery exemption and GPS interval in seconds — live, from current state. */
    private fun trackingSummary(): String {
        val battery = getString(if (batteryIgnored()) R.string.battery_exempted else R.string.battery_not_exempted)
        val loc = getString(if (bgLocationOk()) R.string.bg_location_allowed else R.string.bg_location_not_allowed)
        // Converts milliseconds to whole seconds, with any fraction dropped by toInt. For example,
        // 30000 ms shows as 30.
        val seconds = (Cadence.gpsRateMs(Prefs.lowPower(this), false) / 1000).toInt()
        return getString(R.string.tracking_summary, loc, battery, seconds)
    }

    /** Sub-screen: the reliability toggles, each with its system-settings deep link. */
    private fun trackingActions() {
        val items = arrayOf(
            getString(R.string.tracking_action_battery),
            getString(R.string.tracking_action_location_perms),
            getString(if (Prefs.lowPower(this)) R.string.settings_lowpower_on else R.string.settings_lowpower_off),
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.tracking_actions_title))
            .setItems(items) { _, which ->
                when (which) {
                    // Both system screens are addressed by a package: URI naming this app, and
                    // both go through open() so a device without them shows a toast.
                    0 -> open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")))
                    1 -> open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")))
                    2 -> {
                        // Flips the stored flag first, so the service sees the new value when it
                        // is told.
                        Prefs.setLowPower(this, !Prefs.lowPower(this))
                        // The null-safe call does nothing when no LocationService instance exists;
                        // the preference is still saved.
                        LocationService.getInstance()?.onPowerModeChanged()
                        render()
                    }
                }
            }
            .show()
    }

    /** Every settings deep link goes through here; a device without the screen gets a toast, not a crash. */
    private fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.action_unavailable_on_device), Toast.LENGTH_SHORT).show()
        }
    }

    private fun themeName(): String = getString(when (Prefs.theme(this)) {
        "light" -> R.string.theme_light
        "dark" -> R.string.theme_dark
        else -> R.string.theme_auto
    })

    /** Sub-screen: font size, theme, floating-mic style — togglers/pickers, applied live through
     *  the existing Prefs plumbing (theme + font take effect on recreate(); the mic bubble
     *  restarts under the change). */
    private fun displayActions() {
        val items = arrayOf(
            getString(R.string.display_font_normal), getString(R.string.display_font_large),
            getString(R.string.display_theme_auto), getString(R.string.display_theme_light),
            getString(R.string.display_theme_dark),
            getString(if (Prefs.floatingMic(this)) R.string.settings_floating_on else R.string.settings_floating_off),
            getString(if (Prefs.floatingCircle(this)) R.string.settings_floating_circle else R.string.settings_floating_rect),
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.display_actions_title))
            .setItems(items) { _, which ->
                when (which) {
                    // The indexes match the items array above. Font and theme choices save the
                    // preference and then call recreate() so the screen is rebuilt with it.
                    0 -> { Prefs.setFontScale(this, 1.0f); recreate() }
                    1 -> { Prefs.setFontScale(this, 1.2f); recreate() }
                    2 -> { Prefs.setTheme(this, "auto"); recreate() }
                    3 -> { Prefs.setTheme(this, "light"); recreate() }
                    4 -> { Prefs.setTheme(this, "dark"); recreate() }
                    // Item 5 shows the current mic state, and tapping it toggles the mic on or
                    // off.
                    5 -> floatingMicToggle()
                    // Flips between circle and rectangle, then has the service rebuild the bubble
                    // in the new shape.
                    6 -> { Prefs.setFloatingCircle(this, !Prefs.floatingCircle(this)); restartFloatingMic() }
                }
            }
            .show()
    }

    private fun floatingMicToggle() {
        val next = !Prefs.floatingMic(this)
        Prefs.setFloatingMic(this, next)
        // Without the overlay permission the mic bubble cannot show. Say why, and open the
        // screen that grants it.
        if (next && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, getString(R.string.overlay_permission_needed), Toast.LENGTH_LONG).show()
            open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        // Runs whether or not overlay permission was granted, so the service acts on the new
        // preference at once.
        restartFloatingMic()
    }

    /**
     * Does nothing when the location service is not running.
     */
    private fun restartFloatingMic() = LocationService.getInstance()?.refreshFloatingMic()

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.logout_dialog_title))
            .setMessage(getString(R.string.logout_dialog_message))
            .setPositiveButton(getString(R.string.logout_dialog_positive)) { _, _ ->
                LocationService.getInstance()?.stopForLogout()
                    ?: stopService(Intent(this, LocationService::class.java))
                VoiceManager.disconnect()
                // Runs only after the service and voice are stopped.
                Prefs.logout(this)
                TrackingWatchdog.cancel(this)
                // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back from the login
                // screen cannot return to settings or other signed-in screens.
                startActivity(Intent(this, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            .setNegativeButton(getString(R.string.logout_dialog_negative), null)
            .show()
    }
}
