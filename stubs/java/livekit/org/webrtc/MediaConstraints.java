// Stand-in for livekit.org.webrtc.MediaConstraints (LiveKit's WebRTC): the project passes it empty.
package livekit.org.webrtc;

public class MediaConstraints {
}
