// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc) for running the app off-device: the
// cameras android.hardware.Camera lists.
package livekit.org.webrtc;

import android.hardware.Camera;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
  /** captureToTexture picks how frames would be delivered; nothing is captured here. */
  public Camera1Enumerator(boolean captureToTexture) {}

  @Override
  public String[] getDeviceNames() {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      String name = deviceName(i);
      if (name != null) names.add(name);
    }
    return names.toArray(new String[0]);
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    Camera.CameraInfo info = info(index(deviceName));
    return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    Camera.CameraInfo info = info(index(deviceName));
    return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  /** The preview sizes, read by opening the camera briefly; empty when it cannot be opened. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    int index = index(deviceName);
    if (index < 0) return formats;
    Camera camera = null;
    try {
      camera = Camera.open(index);
      List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
      if (sizes != null) {
        for (Camera.Size s : sizes) formats.add(new CameraEnumerationAndroid.CaptureFormat(s.width, s.height));
      }
    } catch (RuntimeException e) {
      // A camera that cannot be opened reports no formats.
    } finally {
      if (camera != null) camera.release();
    }
    return formats;
  }

  @Override
  @Nullable
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return index(deviceName) >= 0 ? new CameraVideoCapturer() {} : null;
  }

  // Names read like "Camera 1, Facing front, Orientation 270".
  @Nullable
  private static String deviceName(int index) {
    Camera.CameraInfo info = info(index);
    if (info == null) return null;
    String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
    return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
  }

  private static int index(String deviceName) {
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      if (deviceName != null && deviceName.equals(deviceName(i))) return i;
    }
    return -1;
  }

  @Nullable
  private static Camera.CameraInfo info(int index) {
    if (index < 0) return null;
    try {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(index, info);
      return info;
    } catch (RuntimeException e) {
      return null;
    }
  }
}
