/*
 * Routes office actions: a logout, expiry or revocation ends this screen and opens login with the
 * reason; a disconnect shows a toast and restarts tracking; any other value is ignored.
 */
package com.zenmelin.driver

import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.flow.collect

internal suspend fun MainActivity.observeOfficeAction() {
    ServiceState.officeAction.collect { action ->
        when (action) {
            "loggedOut", "expired", "revoked" -> {
                // Reset before acting, so a later collector does not handle the held value again.
                ServiceState.officeAction.value = null
                startActivity(Intent(this, LoginActivity::class.java)
                    .putExtra("reason", action)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            "disconnected" -> {
                ServiceState.officeAction.value = null
                Toast.makeText(this, getString(R.string.office_disconnected), Toast.LENGTH_LONG).show()
                ensureTrackingStarted()
            }
        }
    }
}
