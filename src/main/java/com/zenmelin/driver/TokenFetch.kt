package com.zenmelin.driver

/** Fetches voice tokens, passing the evict flag to the fetch function. */
class TokenFetch(private val fetchTokens: (Boolean) -> Api.VoiceTokens, private val evict: Boolean) {
    /**
     * fetchTokens is a plain function, so it runs on the caller's thread.
     */
    suspend operator fun invoke(): Api.VoiceTokens = fetchTokens(evict)
}
