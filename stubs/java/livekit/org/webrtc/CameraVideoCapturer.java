// Stand-in for livekit.org.webrtc.CameraVideoCapturer (LiveKit's WebRTC): a camera capturer that
// keeps whether it captures. It opens no camera and delivers no frames.
package livekit.org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {
    }

    private boolean capturing;

    CameraVideoCapturer() {
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    }

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    public void stopCapture() throws InterruptedException {
        capturing = false;
    }

    public void dispose() {
        capturing = false;
    }
}
