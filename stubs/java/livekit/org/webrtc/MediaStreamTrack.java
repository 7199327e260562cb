// Stand-in for livekit.org.webrtc.MediaStreamTrack (LiveKit's WebRTC): a track that keeps whether it
// is enabled. It carries no media, as no device is opened and nothing remote is connected.
package livekit.org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    MediaStreamTrack() {
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /** Nothing native is held. */
    public void dispose() {
    }
}
