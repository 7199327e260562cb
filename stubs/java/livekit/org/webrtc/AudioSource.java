// Stand-in for livekit.org.webrtc.AudioSource (LiveKit's WebRTC): the source of a local audio
// track; no microphone is opened here.
package livekit.org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    /** Nothing native is held. */
    public void dispose() {
    }
}
