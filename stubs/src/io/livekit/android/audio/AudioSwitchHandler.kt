// Stand-in for the LiveKit Android SDK for running the app off-device: the audio routing settings
// the app sets, kept as plain values.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice

@Suppress("UNUSED_PARAMETER")
class AudioSwitchHandler(context: Context) {
    var audioMode: Int = AudioManager.MODE_IN_COMMUNICATION
    var audioStreamType: Int = AudioManager.STREAM_VOICE_CALL
    var audioAttributeUsageType: Int = AudioAttributes.USAGE_VOICE_COMMUNICATION
    var audioAttributeContentType: Int = AudioAttributes.CONTENT_TYPE_SPEECH
    /** Output devices in order of preference; null keeps the default order. */
    var preferredDeviceList: List<Class<out AudioDevice>>? = null
}
