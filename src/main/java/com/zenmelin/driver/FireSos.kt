/*
 * Sends an SOS on the IO dispatcher, then reports whether it was delivered to telemetry and to the
 * user by toast.
 */
package com.zenmelin.driver

import android.location.Location
import android.widget.Toast
import io.sentry.SentryLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.fireSos(loc: Location?, base: String, tok: String) {
    // With no fix, both coordinates are sent as null and the request still goes out.
    val delivered = withContext(Dispatchers.IO) { Api.sos(base, tok, loc?.latitude, loc?.longitude) }
    Telemetry.event("SOS pressed (delivered=$delivered, hasFix=${loc != null})",
        if (delivered) SentryLevel.INFO else SentryLevel.ERROR)
    Toast.makeText(this, getString(if (delivered) R.string.sos_sent else R.string.sos_failed), Toast.LENGTH_LONG).show()
}
