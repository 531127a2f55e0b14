package com.zenmelin.driver

import android.content.Context

/** Runs one connect attempt with the given voice tokens. */
class ConnectWithTokens(private val app: Context, private val t: Api.VoiceTokens) {
    suspend operator fun invoke() {
        // Errors from connectOnce are not caught here and reach the caller.
        VoiceManager.connectOnce(app, t)
    }
}
