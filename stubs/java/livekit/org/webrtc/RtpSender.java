// Stand-in for livekit.org.webrtc.RtpSender (LiveKit's WebRTC): a track added to a peer connection.
// Nothing is sent, as nothing remote is connected.
package livekit.org.webrtc;

public class RtpSender {
    final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }
}
