/*
 * Shows the office-talking banner with the speaker's name while officeTalking holds a name, and
 * hides it on null.
 */
package com.zenmelin.driver

import android.view.View
import kotlinx.coroutines.flow.collect

internal suspend fun MainActivity.observeOfficeTalking() {
    VoiceManager.officeTalking.collect { name ->
        b.officeTalking.visibility = if (name != null) View.VISIBLE else View.GONE
        if (name != null) b.officeTalking.text = getString(R.string.voice_office_talking_name, name)
    }
}
