/*
 * Signs a driver in and then hands over to MainActivity. When a session is already stored,
 * onCreate skips the form and goes straight to the main screen. Otherwise it shows the form,
 * prefilled with the last company code, plus a note explaining why the session ended. doLogin
 * checks the fields, calls Api.login on the IO dispatcher, saves the session through Prefs and
 * opens the main screen. Each failure is turned into a toast, and the button is enabled again.
 */
package com.zenmelin.driver

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.zenmelin.driver.databinding.ActivityLoginBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {
    /** Intent extra telling why the session ended. */
    companion object { const val EXTRA_REASON = "reason" }

    private lateinit var b: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This returns before inflating, so b is never initialised on this path; that works only
        // because finish() ends the activity before anything reads b.
        if (Prefs.isLoggedIn(this)) { goMain(); return }
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)

        // The server URL field is hidden because doLogin always uses a fixed base address.
        b.serverUrl.visibility = android.view.View.GONE
        b.companyCode.setText(Prefs.lastCompanyCode(this))

        b.loginButton.setOnClickListener { doLogin() }

        // Show why the user was sent back to the login screen.
        when (intent.getStringExtra(EXTRA_REASON)) {
            "loggedOut" -> showReason(R.string.session_logged_out_by_office)
            "expired" -> showReason(R.string.session_expired)
            "revoked" -> showReason(R.string.session_revoked)
        }
    }

    private fun showReason(res: Int) {
        b.loginReason.text = getString(res)
        b.loginReason.visibility = android.view.View.VISIBLE
    }

    private fun doLogin() {
        val company = b.companyCode.text.toString().trim()
        val username = b.username.text.toString().trim()
        val password = b.password.text.toString()
        // Company and username are trimmed but the password is kept exactly as typed.
        if (company.isEmpty() || username.isEmpty() || password.isEmpty()) {
            toast(getString(R.string.login_fill_fields)); return
        }
        // Disabling the button stops a second login while one is in flight. Both catch branches
        // enable it again, while success leaves it off because the activity finishes.
        b.loginButton.isEnabled = false
        val base = "https://dispatch.example"
        lifecycleScope.launch {
            try {
                val result =
                    withContext(Dispatchers.IO) { Api.login(base, company, username, password) }
                Telemetry.crumb("login", "success", mapOf("company" to company))
                Prefs.save(this@LoginActivity, base, result.token, result.name,
                    result.companyName, result.mode, result.features, username, result.voiceEngine)
                // Taxi mode starts with status 4.
                if (Mode.parse(result.mode) == Mode.TAXI) {
                    Prefs.setStatus(this@LoginActivity, 4)
                }
                Prefs.setLastLogin(this@LoginActivity, base, company)
                goMain()
            } catch (e: Api.LoginException) {
                Telemetry.crumb("login", "failed", mapOf("company" to company, "kind" to e.kind.name))
                val msg = when (e.kind) {
                    Api.Kind.UNREACHABLE -> getString(R.string.login_err_unreachable)
                    Api.Kind.BAD_CREDENTIALS -> getString(R.string.login_err_bad_credentials)
                    Api.Kind.SERVER -> getString(R.string.login_err_server, e.code)
                    Api.Kind.NOT_ENABLED -> getString(R.string.login_err_not_enabled)
                    // A positive e.code is shown as seconds, so a code of 30 fills the seconds
                    // message with 30. Zero or below falls back to the message without a number.
                    Api.Kind.RATE_LIMITED -> if (e.code > 0)
                        getString(R.string.login_err_rate_limited_with_seconds, e.code)
                    else getString(R.string.login_err_rate_limited)
                }
                toast(msg); b.loginButton.isEnabled = true
            } catch (e: Exception) {
                Telemetry.event("login: unclassified exception ${e.javaClass.simpleName}: ${e.message}")
                toast(getString(R.string.login_err_unclassified, e.message ?: e.javaClass.simpleName))
                b.loginButton.isEnabled = true
            }
        }
    }

    private fun goMain() {
        // finish() removes the login screen, so pressing back from MainActivity does not return to
        // it.
        startActivity(Intent(this, MainActivity::class.java)); finish()
    }
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
