// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc) for running the app off-device.
package livekit.org.webrtc;

public class Size {
  public final int width;
  public final int height;

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
  }

  @Override
  public int hashCode() {
    return 65537 * width + height;
  }

  @Override
  public String toString() {
    return width + "x" + height;
  }
}
