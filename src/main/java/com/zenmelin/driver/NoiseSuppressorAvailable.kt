/*
 * Reports, as a no-argument Boolean function, whether the device offers noise suppression.
 */
package com.zenmelin.driver

import android.media.audiofx.NoiseSuppressor

private object NoiseSuppressorAvailable : () -> Boolean {
    override fun invoke() = NoiseSuppressor.isAvailable()
}
