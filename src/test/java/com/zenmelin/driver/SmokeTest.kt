package com.zenmelin.driver

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun inflates() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val d = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
    }
}
