// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc) for running the app off-device: a
// camera capturer that captures nothing on its own.
package livekit.org.webrtc;

public interface CameraVideoCapturer {
  /** Told of the camera's life; nothing reports to it here, since nothing captures. */
  interface CameraEventsHandler {}
}
