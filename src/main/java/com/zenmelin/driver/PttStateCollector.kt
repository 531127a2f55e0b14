package com.zenmelin.driver

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.combine

/**
 * Talk-UI state: blocked banner + button dimming, manual reconnect button, and
 * the top status chip text and color. Combines the three voice flows and
 * re-renders on every combined emission.
 */
internal suspend fun MainActivity.collectPttState() {
    // combine emits nothing until all three flows have emitted once, then re-renders whenever any
    // of them changes.
    combine(VoiceManager.connected, VoiceManager.reconnecting, VoiceManager.muted) { c, r, m -> Triple(c, r, m) }
        .collect { (connected, reconnecting, muted) ->
            // The muted flag alone drives the blocked state: it shows the banner and dims both
            // talk buttons to 35%.
            b.voiceBlocked.visibility = if (muted) View.VISIBLE else View.GONE
            b.pttButton.alpha = if (muted) .35f else 1f
            b.officeButton.alpha = if (muted) .35f else 1f
            // One reconnect button, two labels: retry when down, "Reconnecting"
            // while an attempt is in flight
            b.voiceReconnect.visibility =
                if (!muted && (!connected || reconnecting)) View.VISIBLE else View.GONE
            // The label is set even while the button is hidden, so it is already correct when the
            // button reappears.
            b.voiceReconnect.text = getString(if (reconnecting) R.string.voice_reconnecting_btn else R.string.voice_reconnect)
            b.chipVoice.text = getString(
                when {
                    // Connected outranks reconnecting here and in the color below; keep both
                    // orders the same so text and color agree.
                    connected -> R.string.chip_voice_on
                    reconnecting -> R.string.chip_voice_retry
                    else -> R.string.chip_voice_off
                }
            )
            b.chipVoice.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,
                    when {
                        connected -> R.color.success
                        reconnecting -> R.color.neutral
                        else -> R.color.danger
                    },
                )
            )
        }
}
