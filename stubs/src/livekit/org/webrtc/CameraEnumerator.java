// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc) for running the app off-device: lists
// the cameras the device has.
package livekit.org.webrtc;

import androidx.annotation.Nullable;

import java.util.List;

public interface CameraEnumerator {
  String[] getDeviceNames();

  boolean isFrontFacing(String deviceName);

  boolean isBackFacing(String deviceName);

  List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

  /** A capturer for a listed camera; null for a name the enumerator does not list. */
  @Nullable
  CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
