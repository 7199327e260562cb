// Stand-in for livekit.org.webrtc.EglBase (LiveKit's WebRTC): only the shared-context type that a
// texture helper is created with. No GL context is made here.
package livekit.org.webrtc;

public interface EglBase {
    interface Context {
    }
}
