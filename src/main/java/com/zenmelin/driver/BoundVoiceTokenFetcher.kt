package com.zenmelin.driver

/**
 * Binds server address and token once, so callers only choose whether to evict the previous
 * voice session.
 */
class BoundVoiceTokenFetcher(private val base: String, private val tok: String) : (Boolean) -> Api.VoiceTokens? {
    override fun invoke(fresh: Boolean): Api.VoiceTokens? = Api.voiceToken(base, tok, fresh)
}
