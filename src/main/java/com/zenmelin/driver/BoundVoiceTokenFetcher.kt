package com.zenmelin.driver

/**
 * Binds server address and token once, so callers only choose the camera flag.
 */
class BoundVoiceTokenFetcher(private val base: String, private val tok: String) : (Boolean) -> Api.VoiceTokens? {
    override fun invoke(requestCamera: Boolean): Api.VoiceTokens? = Api.voiceToken(base, tok, requestCamera)
}
