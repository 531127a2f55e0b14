/*
 * Forwards the key's down state to VoiceManager.talkAll unchanged.
 */
package com.zenmelin.driver

object KeyDownTalkAll : (Boolean) -> Unit {
    override fun invoke(down: Boolean) {
        VoiceManager.talkAll(down)
    }
}
