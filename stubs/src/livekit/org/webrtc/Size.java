// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc) for running the app off-device.
package livekit.org.webrtc;

public class Size {
  public final int width;
  public final int height;

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
