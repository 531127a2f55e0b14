/*
 * Creates an acoustic echo canceler bound to the given audio session id, returning null when the
 * platform cannot create one.
 */
package com.zenmelin.driver

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect

private class EchoCancelerFactory(
    private val session: Int
) : () -> AudioEffect? {
    override fun invoke(): AudioEffect? =
        AcousticEchoCanceler.create(session)
}
