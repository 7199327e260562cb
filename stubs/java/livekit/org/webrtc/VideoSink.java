// Stand-in for livekit.org.webrtc.VideoSink (LiveKit's WebRTC): what a video track is rendered
// into. No frames exist here, as no camera is opened and nothing remote is connected.
package livekit.org.webrtc;

public interface VideoSink {
}
