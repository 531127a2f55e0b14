// Stand-in for the LiveKit Android SDK for running the app off-device: the entry point and the
// options the app hands it, with no native WebRTC behind them.
package io.livekit.android

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room {
        // The audio module is configured here, as the SDK does when it builds one for the room.
        overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(JavaAudioDeviceModule.builder(appContext))
        return Room()
    }
}

data class RoomOptions(
    val audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults(),
)

data class LiveKitOverrides(
    val audioOptions: AudioOptions? = null,
)

data class AudioOptions(
    val audioOutputType: AudioType? = null,
    val audioHandler: AudioSwitchHandler? = null,
    val audioDeviceModule: JavaAudioDeviceModule? = null,
    val javaAudioDeviceModuleCustomizer: ((builder: JavaAudioDeviceModule.Builder) -> Unit)? = null,
    val disableCommunicationWorkaround: Boolean = false,
)

/** How the room's audio is played: the audio mode, stream and attributes used together. */
sealed class AudioType(val audioMode: Int, val audioAttributes: AudioAttributes, val audioStreamType: Int) {
    /** Plain media playback (music stream, normal mode), not a call. */
    class MediaAudioType : AudioType(
        AudioManager.MODE_NORMAL,
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
            .build(),
        AudioManager.STREAM_MUSIC,
    )
}
