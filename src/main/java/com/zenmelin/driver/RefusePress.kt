package com.zenmelin.driver

import android.content.Context
import android.widget.Toast

/** True when voice cannot take a press now; the driver hears and reads why. */
internal fun refusePress(context: Context): Boolean {
    val problem = VoiceManager.pttProblem(context) ?: return false
    PttTones.error()
    Toast.makeText(context, context.getString(problem), Toast.LENGTH_SHORT).show()
    return true
}
