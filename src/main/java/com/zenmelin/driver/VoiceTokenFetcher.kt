package com.zenmelin.driver

import android.content.Context

/** Fetches voice tokens using the stored base URL and auth token. */
class VoiceTokenFetcher(private val app: Context) : (Boolean) -> Api.VoiceTokens {
    override fun invoke(reset: Boolean): Api.VoiceTokens {
        // Both prefs are read on every call, so changed settings apply next fetch.
        return Api.voiceToken(Prefs.baseUrl(app), Prefs.token(app), reset)
    }
}
