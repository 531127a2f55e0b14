/*
 * Runs the sign-in screen under Robolectric against the backend that Host.backend starts before
 * each test. One test signs in and checks that a later launch forwards straight to the home screen
 * and that the company code outlives sign-out. One maps each server refusal to its toast text, and
 * one checks the kind raised for an unreachable server.
 */
package com.zenmelin.driver

import android.view.View
import android.widget.TextView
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

    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test fun signsInStaysSignedInAndKeepsTheCompanyCode() {
        // User and company are padded with spaces, yet the sign-in succeeds, and the saved company
        // code later reads back as demo.
        val home = Host.signIn(" novoice ", "demo123", " demo ") {
            assertEquals(View.GONE, it.findViewById<View>(R.id.loginReason).visibility)
        }
        assertTrue(Host.texts(home.window.decorView).contains("Demo Transport"))
        val again = launch()
        // Once signed in, LoginActivity finishes at once and starts MainActivity.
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
            // Waiting for the toast count to rise keeps an earlier toast with the same text from
            // passing as this one.
            Host.until { ShadowToast.shownToastCount() > shown }
            // The button is enabled again after each failure, so the next attempt can be made.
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
        // Up to six direct logins with a wrong password run until one is refused as RATE_LIMITED;
        // that refusal's code must lie in 1 to 60.
        assertTrue(locked.code in 1..60)
        val wait = attempt("ratecheck", "x")
        // The seconds shown may have dropped since the direct refusal, so the expected text is
        // rebuilt from the digits in the toast itself.
        assertEquals(login.getString(R.string.login_err_rate_limited_with_seconds, wait.filter(Char::isDigit).toInt()), wait)
        assertFalse(Prefs.isLoggedIn(app))
        assertEquals("", Prefs.lastCompanyCode(app))
    }

    @Test fun unreachableServerIsItsOwnKind() {
        assertEquals(Api.Kind.UNREACHABLE, assertThrows(Api.LoginException::class.java) {
            Api.login("https://nowhere.example", "demo", "novoice", "demo123") }.kind)
    }
}
