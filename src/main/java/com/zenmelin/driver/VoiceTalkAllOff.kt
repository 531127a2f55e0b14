/*
 * A reusable no-argument function object that calls VoiceManager.talkAll(false).
 */
package com.zenmelin.driver

internal object VoiceTalkAllOff : () -> Unit {
  override fun invoke() { VoiceManager.talkAll(false) }
}
