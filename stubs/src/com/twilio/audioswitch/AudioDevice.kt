// Stand-in for Twilio's audioswitch (as used by the LiveKit Android SDK) for running the app
// off-device: the output device kinds the app ranks.
package com.twilio.audioswitch

sealed class AudioDevice {
    class BluetoothHeadset : AudioDevice()
    class WiredHeadset : AudioDevice()
    class Earpiece : AudioDevice()
    class Speakerphone : AudioDevice()
}
