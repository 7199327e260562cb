// Stand-in for livekit.org.webrtc.audio.JavaAudioDeviceModule (LiveKit's WebRTC): only its builder,
// which keeps the capture settings given to it. No native audio module exists here to build.
package livekit.org.webrtc.audio;

public class JavaAudioDeviceModule {
    public static class Builder {
        private boolean stereoInput;
        private boolean hardwareNoiseSuppressor = true;

        public Builder setUseStereoInput(boolean useStereoInput) {
            stereoInput = useStereoInput;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            hardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }
    }
}
