// Stand-in for livekit.org.webrtc.SdpObserver (LiveKit's WebRTC): the results of creating and
// setting session descriptions.
package livekit.org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
