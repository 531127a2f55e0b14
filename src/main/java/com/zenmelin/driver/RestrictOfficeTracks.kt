package com.zenmelin.driver

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.ParticipantTrackPermission
import io.sentry.SentryLevel

// Lets only the given identities subscribe to our tracks; callers run this on the rtc context
internal fun restrictOfficeTracks(local: LocalParticipant, ids: List<String>): Boolean =
  try {
    // false denies every unlisted participant. Each id gets a blank sid and all tracks.
    local.setTrackSubscriptionPermissions(false, ids.map { ParticipantTrackPermission(it, "", true) })
    true
  } catch (e: Exception) {
    Telemetry.event("office restrict failed: ${e.javaClass.simpleName} ${e.message}", SentryLevel.WARNING)
    false
  }
