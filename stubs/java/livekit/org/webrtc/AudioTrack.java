// Stand-in for livekit.org.webrtc.AudioTrack (LiveKit's WebRTC): a local audio track; no
// microphone is opened here.
package livekit.org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
    }
}
