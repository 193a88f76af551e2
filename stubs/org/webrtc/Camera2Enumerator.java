// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String name) { return facing(name) == CameraCharacteristics.LENS_FACING_FRONT; }
    public boolean isBackFacing(String name) { return facing(name) == CameraCharacteristics.LENS_FACING_BACK; }

    private int facing(String name) {
        try {
            Integer f = manager.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
            return f == null ? -1 : f;
        } catch (Exception e) {
            return -1;
        }
    }
}
