/*
 * Passes the on flag to VoiceManager.setMic for allRoom, labelled "all".
 */
package com.zenmelin.driver

internal suspend fun talkAllMic(on: Boolean) {
  VoiceManager.setMic(VoiceManager.allRoom, on, "all")
}
