// Stand-in for livekit.org.webrtc.PeerConnection (LiveKit's WebRTC): keeps its configuration, local
// and remote descriptions, remote candidates, data channels and tracks. It gathers no candidates and
// reaches nothing outside this process: two connections of this process link once each holds the
// other's offer or answer (matched by the SDP origin line), then ICE is CONNECTED on both, the
// offerer's data channels open on both sides and carry what send() is given; tracks carry nothing.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum IceConnectionState { CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    /** Never reported here. */
    public enum SignalingState {}

    /** Never reported here. */
    public enum IceGatheringState {}

    public static class IceServer {
        public final String url;
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();
    }

    /** The connections of this process not yet disposed, for linking. */
    private static final Set<PeerConnection> OPEN = ConcurrentHashMap.newKeySet();
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final String session = UUID.randomUUID().toString();
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private PeerConnection linked;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        OPEN.add(this);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        return channel;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public void createOffer(SdpObserver result, MediaConstraints constraints) {
        result.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    }

    /** An answer needs a remote offer set first. */
    public void createAnswer(SdpObserver result, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            result.onCreateFailure("no remote offer");
        } else {
            result.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        }
    }

    public void setLocalDescription(SdpObserver result, SessionDescription description) {
        local = description;
        result.onSetSuccess();
        link();
    }

    public void setRemoteDescription(SdpObserver result, SessionDescription description) {
        remote = description;
        result.onSetSuccess();
        link();
    }

    private static String origin(SessionDescription description) {
        if (description == null) return null;
        for (String line : description.description.split("\r\n")) if (line.startsWith("o=")) return line;
        return null;
    }

    /**
     * Links this connection to the one whose local description is this one's remote and the
     * other way round: the offerer's channels get their other ends, which the answerer is handed,
     * then both report ICE CONNECTED.
     */
    private void link() {
        String mine = origin(local), theirs = origin(remote);
        if (linked != null || mine == null || theirs == null) return;
        for (PeerConnection other : OPEN) {
            if (other == this || other.linked != null || !theirs.equals(origin(other.local)) || !mine.equals(origin(other.remote))) continue;
            linked = other;
            other.linked = this;
            PeerConnection offerer = local.type == SessionDescription.Type.OFFER ? this : other;
            PeerConnection answerer = offerer == this ? other : this;
            for (DataChannel channel : new ArrayList<>(offerer.channels)) {
                DataChannel end = new DataChannel(channel.label());
                answerer.channels.add(end);
                channel.connect(end);
                answerer.observer.onDataChannel(end);
            }
            offerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            answerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            return;
        }
    }

    /** Refused until a remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remote != null && remoteCandidates.add(candidate);
    }

    public void close() {
        channels.forEach(DataChannel::close);
    }

    public void dispose() {
        close();
        OPEN.remove(this);
    }

    /** A session header naming this connection, plus one line per track and one for data channels. */
    private String sdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpSender sender : senders) {
            sdp.append(sender.track instanceof VideoTrack ? "m=video" : "m=audio").append(" 9 UDP/TLS/RTP/SAVPF 96\r\n");
        }
        if (!channels.isEmpty()) sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        return sdp.toString();
    }
}
