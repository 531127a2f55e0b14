/*
 * Reports, as a no-argument Boolean function, whether the device offers echo cancellation.
 */
package com.zenmelin.driver

import android.media.audiofx.AcousticEchoCanceler

private object EchoCancelerAvailable : () -> Boolean {
    override fun invoke() = AcousticEchoCanceler.isAvailable()
}
