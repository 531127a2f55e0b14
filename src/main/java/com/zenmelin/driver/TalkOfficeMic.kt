package com.zenmelin.driver

import io.sentry.SentryLevel
import kotlinx.coroutines.withContext

// Office PTT: before the mic opens, our tracks are restricted to the office identities so the
// talk reaches the office only. If the restriction fails the mic stays closed.
internal suspend fun talkOfficeMic(on: Boolean) {
  val room = VoiceManager.allRoom
    ?: run { if (on) PttTones.error(); return }
  if (on) {
    val ids = VoiceManager.officeIds
    if (ids.isEmpty()) {
      // no office to talk to: fail closed with an error tone
      Telemetry.event("office PTT refused: no office identities", SentryLevel.WARNING)
      VoiceManager.talkingOffice.value = false
      PttTones.error()
      return
    }
    // This must finish before setMic below, or the first audio could reach everyone.
    val restricted = withContext(VoiceManager.rtc) { restrictOfficeTracks(room.localParticipant, ids) }
    if (!restricted) {
      VoiceManager.talkingOffice.value = false
      PttTones.error()
      return
    }
    VoiceManager.setMic(room, true, "office")
    // Still true means the button is still held, so the audience stays restricted.
    if (VoiceManager.talkingOffice.value) return
    // the button was released while the mic was opening: close it again
    Telemetry.crumb("voice", "office release landed mid-press — closing mic")
    VoiceManager.setMic(room, false, "office")
  } else {
    VoiceManager.setMic(room, false, "office")
  }
  // The early error returns skip this step.
  VoiceManager.restoreAudience(room)
}
