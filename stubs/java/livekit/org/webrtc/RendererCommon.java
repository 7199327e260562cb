// Stand-in for livekit.org.webrtc.RendererCommon (LiveKit's WebRTC): the scaling type a renderer
// keeps. Connects to nothing remote.
package livekit.org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT }
}
