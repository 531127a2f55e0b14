/*
 * Creates a noise suppressor for the given audio session id, or null if the platform cannot create
 * one.
 */
package com.zenmelin.driver

import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor

private class NoiseSuppressorFactory(
    private val session: Int
) : () -> AudioEffect? {
    override fun invoke(): AudioEffect? =
        NoiseSuppressor.create(session)
}
