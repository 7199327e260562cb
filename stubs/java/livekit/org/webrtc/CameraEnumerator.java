// Stand-in for livekit.org.webrtc.CameraEnumerator (LiveKit's WebRTC): lists the device's cameras.
package livekit.org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events);
}
