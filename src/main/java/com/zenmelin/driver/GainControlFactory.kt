/*
 * Creates an automatic gain control effect for the given audio session id, or null if the platform
 * cannot.
 */
package com.zenmelin.driver

import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl

private class GainControlFactory(
    private val session: Int
) : () -> AudioEffect? {
    override fun invoke(): AudioEffect? =
        AutomaticGainControl.create(session)
}
