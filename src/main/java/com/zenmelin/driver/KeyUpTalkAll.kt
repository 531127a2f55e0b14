/*
 * Forwards the flag to VoiceManager.talkAll unchanged, just like the key-down handler.
 */
package com.zenmelin.driver

object KeyUpTalkAll : (Boolean) -> Unit {
    override fun invoke(down: Boolean) {
        VoiceManager.talkAll(down)
    }
}
