/*
 * Plays short push-to-talk feedback sounds: error, busy and preempted use a lazily created
 * ToneGenerator through play, while ready uses a raw sound that preload loads into a one-stream
 * SoundPool. All sounds share one debounce record of the last tone and its time. If preload has
 * not run, ready calls it before playing.
 */
package com.zenmelin.driver

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.ToneGenerator
import android.os.SystemClock
import android.util.Log

/** Walkie-style tones, separate from notification volume. */
object PttTones {
    private var gen: ToneGenerator? = null
    private var pool: SoundPool? = null
    private var soundId = 0
    private var loaded = false
    private var lastTone = -1
    private var lastAt = 0L
    // Debounce key for the ready sound (not a ToneGenerator tone).
    private const val READY = -2
    // Tone durations in ms.
    const val READY_MS = 340
    const val BUSY_MS = 750
    const val ERROR_MS = 700
    const val PREEMPTED_MS = 1000

    /**
     * True when the same tone repeats within 400 ms. For example, busy at 1000 and again at 1300
     * drops the second, but at 1400 it plays. Any other tone in between resets the record.
     */
    private fun debounced(tone: Int): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (tone == lastTone && now - lastAt < 400) return true
        lastTone = tone
        lastAt = now
        return false
    }

    private fun play(tone: Int, ms: Int) {
        if (debounced(tone)) return
        try {
            // The generator is built on first use. If it throws, it is dropped so the next call
            // builds a new one.
            val g = gen ?: ToneGenerator(AudioManager.STREAM_MUSIC, 85).also { gen = it }
            g.startTone(tone, ms)
        } catch (e: RuntimeException) {
            gen = null
        }
    }

    fun preload(context: Context) {
        if (pool != null) return
        try {
            val sounds = SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .build()
            // Only a load status of 0 marks the sound as playable.
            sounds.setOnLoadCompleteListener { _, _, status -> loaded = status == 0 }
            soundId = sounds.load(context.applicationContext, R.raw.ptt_start, 1)
            pool = sounds
        } catch (e: RuntimeException) {
            pool?.release()
            pool = null
            loaded = false
        }
    }

    /** Plays the ready sound, or plays it once loading completes. */
    fun ready(context: Context) {
        if (debounced(READY)) return
        preload(context)
        val sounds = pool ?: return
        val stream = if (loaded) sounds.play(soundId, 1f, 1f, 1, 0, 1f) else 0
        Log.d("PttTones", "ready loaded=$loaded stream=$stream")
        // While the sound is still loading, this listener replaces the one set in preload, so the
        // sound plays as soon as loading succeeds.
        if (!loaded) {
            sounds.setOnLoadCompleteListener { sp, id, status ->
                loaded = status == 0
                if (loaded) sp.play(id, 1f, 1f, 1, 0, 1f)
            }
        }
    }

    fun error() = play(ToneGenerator.TONE_SUP_ERROR, ERROR_MS)

    fun busy() = play(ToneGenerator.TONE_SUP_CONGESTION, BUSY_MS)

    fun preempted() = play(ToneGenerator.TONE_SUP_INTERCEPT, PREEMPTED_MS)
}
