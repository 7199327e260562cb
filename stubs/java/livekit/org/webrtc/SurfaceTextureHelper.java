// Stand-in for livekit.org.webrtc.SurfaceTextureHelper (LiveKit's WebRTC): the texture a camera
// capturer draws into. No GL texture or thread is made here, as no camera is opened.
package livekit.org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
