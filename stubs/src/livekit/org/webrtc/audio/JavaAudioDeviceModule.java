// Stand-in for LiveKit's WebRTC build (livekit.org.webrtc) for running the app off-device: the
// audio module's builder, holding the settings the app gives it.
package livekit.org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
  private JavaAudioDeviceModule() {}

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    private int audioSource = android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    private Builder() {}

    /** The recording source (a MediaRecorder.AudioSource value) the microphone is opened with. */
    public Builder setAudioSource(int audioSource) {
      this.audioSource = audioSource;
      return this;
    }
  }
}
