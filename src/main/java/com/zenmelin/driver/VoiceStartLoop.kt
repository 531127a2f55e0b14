package com.zenmelin.driver

import android.content.Context
import android.os.SystemClock
import io.livekit.android.room.Room
import io.sentry.SentryLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Keeps the shared voice room connected: rebuilds it when it drops, stalls reconnecting or ages
 *  out, and retries failed starts with backoff. */
@Suppress("LongMethod")
internal suspend fun CoroutineScope.runVoiceStartLoop(
  fetchTokens: (forceRotate: Boolean) -> Api.VoiceTokens,
  app: Context,
) {
  // Counts consecutive failed starts and feeds retryDelayMs; a sleep that returns true resets it
  // to 0.
  var failures = 0
  while (isActive) {
    val room = VoiceManager.allRoom
    if (room != null) {
      when (room.state) {
        Room.State.DISCONNECTED -> {
          Telemetry.crumb("voice", "room found disconnected — reconnecting")
          VoiceManager.dropRooms()
          // Skips the status update and sleep, so the loop re-reads allRoom straight away.
          continue
        }
        Room.State.RECONNECTING -> {
          // The first reconnecting pass stamps the start, and every other state clears it, so the
          // 8s is measured per stall.
          if (VoiceManager.reconnectingSince == 0L) VoiceManager.reconnectingSince = System.currentTimeMillis()
          // a reconnect that hasn't finished within 8s is replaced by a fresh connection
          if (System.currentTimeMillis() - VoiceManager.reconnectingSince > 8_000L) {
            Telemetry.event("voice stuck reconnecting >8s — starting a fresh connection", SentryLevel.WARNING)
            VoiceManager.dropRooms()
            continue
          }
        }
        Room.State.CONNECTED -> {
          VoiceManager.reconnectingSince = 0L
          // 4h refresh: rebuild the connection during a lull, never over somebody talking
          if (
            VoiceManager.connectedAtMs != 0L
            && SystemClock.elapsedRealtime() - VoiceManager.connectedAtMs > 4 * 60 * 60 * 1000L
            && !VoiceManager.talkingAll.value && !VoiceManager.talkingOffice.value
          ) {
            // connectedAtMs must be on the elapsedRealtime clock. The log shows whole hours, so
            // 4.5h prints as 4h.
            Telemetry.crumb("voice", "token refresh — rebuilding connection after ${(SystemClock.elapsedRealtime() - VoiceManager.connectedAtMs) / 3_600_000}h")
            VoiceManager.dropRooms()
            continue
          }
        }
        else -> VoiceManager.reconnectingSince = 0L
      }
      VoiceManager.connected.value = room.state == Room.State.CONNECTED
      VoiceManager.reconnecting.value = room.state == Room.State.RECONNECTING
      VoiceManager.sleep(1_500L)
      continue
    }
    val now = SystemClock.elapsedRealtime()
    // duplicateIdentityCooldownUntil must also be on the elapsedRealtime clock.
    val cooldownLeft = VoiceManager.duplicateIdentityCooldownUntil - now
    if (cooldownLeft > 0) {
      // wait out the duplicate-identity cooldown before trying again
      VoiceManager.sleep(cooldownLeft)
      continue
    }
    // Make sure any in-flight teardown from a PREVIOUS incarnation is fully done BEFORE this
    // one's first connect
    VoiceManager.teardown?.join()
    // a pending eviction is consumed by exactly one token fetch
    val evictingEarlier = VoiceManager.pendingEviction
    // The flag is cleared before the fetch, so a failed fetch does not repeat the eviction.
    if (evictingEarlier) VoiceManager.pendingEviction = false
    try {
      val t = withContext(Dispatchers.IO) { fetchTokens(evictingEarlier) }
      // Bounded so a hung connect can't freeze the loop
      withTimeout(25_000L) { ConnectWithTokens(app, t)() }
      failures = 0
      VoiceManager.sleep(1_500L)
    } catch (e: Api.VoiceException) {
      // voice not enabled for this account — stop
      if (e.kind == Api.Kind.NOT_ENABLED) return
      val ok = VoiceManager.sleep(VoiceManager.retryDelayMs(failures))
      failures = if (ok) 0 else failures + 1
    } catch (e: Exception) {
      // A stale-session race gets a fixed wait to clear; anything else backs off
      val wait = if (VoiceManager.isStaleSessionRace(e)) 4_000L else VoiceManager.retryDelayMs(failures)
      val ok = VoiceManager.sleep(wait)
      failures = if (ok) 0 else failures + 1
    }
  }
}
