// Stand-in for livekit.org.webrtc.VideoTrack (LiveKit's WebRTC): a video track that keeps its sinks.
// No frames reach them, as no camera is opened and nothing remote is connected.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack() {
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
