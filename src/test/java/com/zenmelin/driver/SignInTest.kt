package com.zenmelin.driver

import android.content.Intent
import android.view.View
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = Host.app

    @Before fun up() = Host.backend()

    private fun launch(reason: String? = null) = Robolectric.buildActivity(LoginActivity::class.java,
        Intent(app, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_REASON, reason)).setup().get()

    @Test fun signsInStaysSignedInAndKeepsTheCompanyCode() {
        val home = Host.signIn(" novoice ", "demo123", " demo ")
        assertTrue(Host.texts(home.window.decorView).contains("Demo Transport"))
        val again = launch()
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        Prefs.logout(app)
        assertEquals("demo", launch().findViewById<TextView>(R.id.companyCode).text.toString())
    }

    @Test fun eachFailureSaysWhy() {
        val login = launch()
        val button = login.findViewById<View>(R.id.loginButton)
        fun attempt(user: String, password: String): String {
            val shown = ShadowToast.shownToastCount()
            login.findViewById<TextView>(R.id.companyCode).text = "demo"
            login.findViewById<TextView>(R.id.username).text = user
            login.findViewById<TextView>(R.id.password).text = password
            button.performClick()
            Host.until { ShadowToast.shownToastCount() > shown }
            assertTrue(button.isEnabled)
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals(login.getString(R.string.login_fill_fields), attempt("novoice", ""))
        assertEquals(login.getString(R.string.login_err_bad_credentials), attempt("novoice", "wrong"))
        assertEquals(login.getString(R.string.login_err_server, 500), attempt("broken", "demo123"))
        assertEquals(login.getString(R.string.login_err_not_enabled), attempt("disabled", "demo123"))
        // Five misses lock the user (it may still be locked from an earlier run).
        val locked = generateSequence { runCatching { Api.login(Host.BASE, "demo", "ratecheck", "x") }.exceptionOrNull() }
            .take(6).map { it as Api.LoginException }.first { it.kind == Api.Kind.RATE_LIMITED }
        assertTrue(locked.code in 1..60)
        val wait = attempt("ratecheck", "x")
        assertEquals(login.getString(R.string.login_err_rate_limited_with_seconds, wait.filter(Char::isDigit).toInt()), wait)
        assertFalse(Prefs.isLoggedIn(app))
        assertEquals("", Prefs.lastCompanyCode(app))
    }

    @Test fun showsWhyTheOfficeEndedTheSession() {
        assertEquals(View.GONE, launch().findViewById<View>(R.id.loginReason).visibility)
        mapOf("loggedOut" to R.string.session_logged_out_by_office, "expired" to R.string.session_expired,
            "revoked" to R.string.session_revoked).forEach { (reason, text) ->
            assertTrue(Host.texts(launch(reason).window.decorView).contains(app.getString(text)))
        }
    }

    @Test fun apiOutcomes() {
        assertEquals(Api.Kind.UNREACHABLE, assertThrows(Api.LoginException::class.java) {
            Api.login("https://nowhere.example", "demo", "novoice", "demo123") }.kind)
        val token = Api.login(Host.BASE, "demo", "novoice", "demo123").token
        assertEquals(Api.Kind.NOT_ENABLED, assertThrows(Api.VoiceException::class.java) {
            Api.voiceToken(Host.BASE, token, false) }.kind)
        val since = Instant.now().minusSeconds(1)
        val lat = 50 + Math.random()
        assertTrue(Api.sos(Host.BASE, token, lat, 4.5))
        assertTrue(Api.sos(Host.BASE, token, null, null))
        assertFalse(Api.sos(Host.BASE, "void", lat, 4.5))
        assertFalse(Api.sos("https://nowhere.example", token, lat, 4.5))
        val state = URL("${Host.BASE}/api/office/state").openConnection() as HttpURLConnection
        state.setRequestProperty("Authorization", "Bearer " + Api.login(Host.BASE, "demo", "office", "office123").token)
        val sos = JSONObject(state.inputStream.reader().readText()).getJSONArray("sos")
        val mine = (0 until sos.length()).map(sos::getJSONObject).filter { it.getString("account") == "demo/novoice" }
        assertEquals(1, mine.count { it.optDouble("lat") == lat && it.optDouble("lng") == 4.5 })
        assertTrue(mine.any { it.isNull("lat") && it.isNull("lng") && Instant.parse(it.getString("at")) > since })
    }
}
