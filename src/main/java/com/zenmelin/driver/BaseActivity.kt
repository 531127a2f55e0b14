package com.zenmelin.driver

import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/**
 * Applies the theme + font scale saved in Settings (the driver picks them
 * himself) to every Activity that extends this one.
 */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val cfg = Configuration(newBase.resources.configuration).apply {
            // Multiplies rather than replaces: a saved factor of 1.2 on a system scale of 1.1
            // gives 1.32.
            fontScale = newBase.resources.configuration.fontScale * Prefs.fontScale(newBase)
        }
        super.attachBaseContext(newBase.createConfigurationContext(cfg))
        // The night mode applies to the whole app; any theme value other than "light" or "dark"
        // follows the system.
        AppCompatDelegate.setDefaultNightMode(
            when (Prefs.theme(newBase)) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }
}
