/*
 * Forwards the push-to-talk pressed state to VoiceManager.talkOffice unchanged.
 */
package com.zenmelin.driver

object PttTalkOffice : (Boolean) -> Unit {
    override fun invoke(down: Boolean) {
        VoiceManager.talkOffice(down)
    }
}
