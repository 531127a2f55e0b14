/*
 * Reports, as a no-argument Boolean function, whether the device offers automatic gain control.
 */
package com.zenmelin.driver

import android.media.audiofx.AutomaticGainControl

private object GainControlAvailable : () -> Boolean {
    override fun invoke() = AutomaticGainControl.isAvailable()
}
