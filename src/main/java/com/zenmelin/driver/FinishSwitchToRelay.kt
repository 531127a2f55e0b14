/*
 * Finishes a switch to the relay voice engine by posting all VoiceRelay state updates as one
 * block.
 */
package com.zenmelin.driver

import android.content.Context

internal class FinishSwitchToRelay(private val app: Context) : () -> Unit {
    override fun invoke() {
        relay()
    }

    private fun relay() {
        // Switch to the relay engine on the main thread
        VoiceRelay.main.post {
            Prefs.setVoiceEngine(app, "relay")
            VoiceRelay.active = true
            VoiceRelay.appContext = app
            VoiceRelay.connected.value = VoiceRelay.socketUp()
            // The switch flags are cleared only after the engine, context and connection state are
            // set, and before warmUp runs.
            VoiceRelay.switching = false
            VoiceRelay.pendingEngine = null
            VoiceRelay.warmUp()
        }
    }
}
