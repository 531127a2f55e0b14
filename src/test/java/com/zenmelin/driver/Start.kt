package com.zenmelin.driver

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: `mvn -B -q test -Dtest=Start -Dcompany=demo -Duser=relay1 -Dpassword=demo123`.
 * Signs in, brings up the home screen and the service, and writes what each screen shows: its texts on
 * standard output and a drawing in target/start/. Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
class Start {
    private val out = File(System.getProperty("user.dir"), "target/start").apply { mkdirs() }

    @Test fun run() {
        Host.backend()
        // The driver allows what the home screen asks for.
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS)
        val home = Host.signIn(System.getProperty("user", "relay1"), System.getProperty("password", "demo123"),
            System.getProperty("company", "demo")) { show(it, "1-sign-in") }
        Host.service()
        Host.until { ServiceState.connected.value }
        show(home, "2-home")
        home.findViewById<View>(R.id.btnSettings).performClick()
        val settings = Host.next(home, SettingsActivity::class.java)
        show(settings, "3-settings")
        settings.findViewById<View>(R.id.rowDiagnostics).performClick()
        show(Host.next(settings, DiagnosticsActivity::class.java), "4-diagnostics")
    }

    private fun show(a: Activity, name: String) {
        // A moment for what the screen loads in the background.
        val settled = System.currentTimeMillis() + 1_500
        Host.until { System.currentTimeMillis() > settled }
        val v = a.window.decorView
        println("== $name ==\n" + Host.texts(v).joinToString("\n"))
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
