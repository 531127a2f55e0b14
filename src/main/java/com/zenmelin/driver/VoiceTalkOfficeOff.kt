/*
 * A reusable no-argument function object that calls VoiceManager.talkOffice(false).
 */
package com.zenmelin.driver

internal object VoiceTalkOfficeOff : () -> Unit {
  override fun invoke() { VoiceManager.talkOffice(false) }
}
