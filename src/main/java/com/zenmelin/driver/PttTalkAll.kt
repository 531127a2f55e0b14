/*
 * Forwards the push-to-talk pressed state to VoiceManager.talkAll unchanged.
 */
package com.zenmelin.driver

object PttTalkAll : (Boolean) -> Unit {
    override fun invoke(down: Boolean) {
        VoiceManager.talkAll(down)
    }
}
