package com.zenmelin.driver

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager

/**
 * Whether the driver can actually hear the app.
 *
 * Reads the media stream volume, ringer mode, DND filter and audio mode, so
 * a crumb trail can show whether an alert had a chance to be heard.
 */
object AudioOut {
    /**
     * A silent ringer alone does not make the snapshot silent; only zero media volume or the NONE
     * filter does.
     */
    data class Snapshot(val vol: Int, val max: Int, val ringer: Int, val dnd: Int, val mode: Int) {
        /** Stream volume 0, or a DND filter that blocks everything. */
        val silent get() = vol <= 0 || dnd == NotificationManager.INTERRUPTION_FILTER_NONE
        /**
         * Example: "vol=7/15 ringer=normal dnd=off mode=normal".
         */
        fun line() = "vol=$vol/$max ringer=${ringerName(ringer)} dnd=${dndName(dnd)} mode=${modeName(mode)}"
    }

    /**
     * Any failure reading either system service yields null instead of throwing, so callers must
     * handle a missing snapshot.
     */
    fun read(context: Context): Snapshot? = runCatching {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        Snapshot(
            vol = am.getStreamVolume(AudioManager.STREAM_MUSIC),
            max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            ringer = am.ringerMode,
            dnd = nm.currentInterruptionFilter,
            mode = am.mode,
        )
    }.getOrNull()

    fun ringerName(r: Int) = when (r) {
        AudioManager.RINGER_MODE_SILENT -> "silent"
        AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
        AudioManager.RINGER_MODE_NORMAL -> "normal"
        else -> "$r"
    }

    /**
     * Unknown filter values print as "?" plus the number, unlike the other names, which print the
     * bare number.
     */
    fun dndName(f: Int) = when (f) {
        NotificationManager.INTERRUPTION_FILTER_ALL -> "off"
        NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "priority"
        NotificationManager.INTERRUPTION_FILTER_NONE -> "total"
        NotificationManager.INTERRUPTION_FILTER_ALARMS -> "alarms"
        else -> "?$f"
    }

    fun modeName(m: Int) = when (m) {
        AudioManager.MODE_NORMAL -> "normal"
        AudioManager.MODE_RINGTONE -> "ringtone"
        AudioManager.MODE_IN_CALL -> "call"
        AudioManager.MODE_IN_COMMUNICATION -> "comm"
        else -> "$m"
    }
}
