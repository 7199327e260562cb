// Stand-in for livekit.org.webrtc.SessionDescription (LiveKit's WebRTC): an offer or answer and its
// SDP text.
package livekit.org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
