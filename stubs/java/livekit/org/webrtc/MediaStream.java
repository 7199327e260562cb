// Stand-in for livekit.org.webrtc.MediaStream (LiveKit's WebRTC): the type of remote streams, which
// never arrive here as nothing remote is connected.
package livekit.org.webrtc;

public class MediaStream {
}
