// Stand-in for livekit.org.webrtc.Camera2Enumerator (LiveKit's WebRTC): lists the cameras that
// Android's camera service reports; the capturers it makes open no camera.
package livekit.org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameras;

    public Camera2Enumerator(Context context) {
        cameras = context.getSystemService(CameraManager.class);
    }

    /** True when the camera service reports any camera. */
    public static boolean isSupported(Context context) {
        // This stub only counts cameras; WebRTC's own check also refuses any camera at the LEGACY
        // hardware level.
        return new Camera2Enumerator(context).getDeviceNames().length > 0;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameras.getCameraIdList();
        } catch (CameraAccessException error) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException error) {
            return false;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraVideoCapturer();
    }
}
