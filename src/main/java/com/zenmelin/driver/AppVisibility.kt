package com.zenmelin.driver

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Whether an Activity of the app is currently started, i.e. the app is in the
 * foreground right now.
 */
object AppVisibility {
    @Volatile private var started = 0

    /** Called whenever an Activity starts or stops. */
    @Volatile var onChange: (() -> Unit)? = null

    val inForeground: Boolean get() = started > 0

    /** A counter and not a boolean: one Activity stopping must not clear the
     * start of another one. */
    fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // onChange runs after the count is updated, so a listener reading inForeground sees
            // the new state.
            override fun onActivityStarted(a: Activity) { started++; onChange?.invoke() }
            override fun onActivityStopped(a: Activity) {
                // Clamped at zero so a stop without a matching start cannot push the count
                // negative and hide the next start.
                started = (started - 1).coerceAtLeast(0); onChange?.invoke()
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }
}
