package com.zenmelin.driver

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Breadcrumbs, events and errors: handed to Sentry (a no-op until Sentry is initialised) and
 * written to the flight log that the diagnostics screen shows and shares.
 */
object Telemetry {
    fun crumb(category: String, message: String, data: Map<String, Any?> = emptyMap()) {
        Sentry.addBreadcrumb(Breadcrumb().apply {
            this.category = category
            this.message = message
            // Sentry takes no null values; a null entry is left out there but kept in the log line.
            data.forEach { (k, v) -> if (v != null) setData(k, v) }
        })
        FlightRecorder.record(category, if (data.isEmpty()) message else "$message $data")
    }

    fun event(message: String, level: SentryLevel = SentryLevel.INFO) {
        Sentry.captureMessage(message, level)
        FlightRecorder.record("event", "${level.name} $message")
    }

    fun exception(message: String, t: Throwable) {
        Sentry.captureException(t) { it.setExtra("message", message) }
        FlightRecorder.record("error", "$message: ${t.javaClass.simpleName} ${t.message.orEmpty()}")
    }
}
