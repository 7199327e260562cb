// Stand-in for livekit.org.webrtc.VideoSource (LiveKit's WebRTC): the source of a local video track
// and the observer a capturer feeds; no camera is opened here.
package livekit.org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    /** Nothing native is held. */
    public void dispose() {
    }
}
