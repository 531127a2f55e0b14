// Stand-in for the LiveKit Android SDK for running the app off-device: the camera capturer base
// that picks its capture size, and the events handler it shares with the capturer.
package io.livekit.android.room.track.video

import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.Size

class CameraEventsDispatchHandler : CameraVideoCapturer.CameraEventsHandler

abstract class CameraCapturerWithSize(cameraEventsDispatchHandler: CameraEventsDispatchHandler) {
    /** The size to capture at for a requested width and height. */
    abstract fun findCaptureFormat(width: Int, height: Int): Size
}
