// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc) for running the app off-device.
package livekit.org.webrtc;

public class CameraEnumerationAndroid {
  /** A frame size a camera reports it can deliver. */
  public static class CaptureFormat {
    public final int width;
    public final int height;

    public CaptureFormat(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }
}
