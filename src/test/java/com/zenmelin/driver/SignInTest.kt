package com.zenmelin.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test fun signsInAndComesOnline() {
        Host.backend()
        val home = Host.signIn("relay1", "demo123")
        assertEquals("demo", Prefs.lastCompanyCode(home))
        Host.service()
        Host.until { ServiceState.connected.value }
        Host.until { Host.texts(home.window.decorView).any { it == home.getString(R.string.chip_ws_on) } }
        assertTrue(Prefs.isLoggedIn(home))
    }
}
