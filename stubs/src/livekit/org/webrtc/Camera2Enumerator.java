// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc) for running the app off-device: the
// cameras CameraManager lists.
package livekit.org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Camera2Enumerator implements CameraEnumerator {
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (Exception e) {
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    Integer facing = facing(deviceName);
    return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    Integer facing = facing(deviceName);
    return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
  }

  /** The output sizes for preview surfaces; empty when the camera reports none. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    CameraCharacteristics c = characteristics(deviceName);
    StreamConfigurationMap map = c == null ? null : c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    android.util.Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
    if (sizes != null) {
      for (android.util.Size s : sizes) formats.add(new CameraEnumerationAndroid.CaptureFormat(s.getWidth(), s.getHeight()));
    }
    return formats;
  }

  @Override
  @Nullable
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    // Gives an empty capturer that ignores eventsHandler and captures nothing. The library's
    // version builds a Camera2Capturer that opens the named camera and reports camera events to
    // the handler.
    return Arrays.asList(getDeviceNames()).contains(deviceName) ? new CameraVideoCapturer() {} : null;
  }

  /** Camera2 is used unless a camera only offers the legacy level, as on older phones. */
  public static boolean isSupported(Context context) {
    try {
      CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
      for (String id : manager.getCameraIdList()) {
        Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Nullable
  private CameraCharacteristics characteristics(String deviceName) {
    try {
      return cameraManager.getCameraCharacteristics(deviceName);
    } catch (Exception e) {
      return null;
    }
  }

  @Nullable
  private Integer facing(String deviceName) {
    CameraCharacteristics c = characteristics(deviceName);
    return c == null ? null : c.get(CameraCharacteristics.LENS_FACING);
  }
}
