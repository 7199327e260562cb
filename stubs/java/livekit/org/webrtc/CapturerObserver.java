// Stand-in for livekit.org.webrtc.CapturerObserver (LiveKit's WebRTC): where a capturer would hand
// its frames; no camera is opened here, so none come.
package livekit.org.webrtc;

public interface CapturerObserver {
}
