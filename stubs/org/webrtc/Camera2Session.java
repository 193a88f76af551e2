// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import java.nio.ByteBuffer;

/**
 * One opening of a camera (fields named as libwebrtc's: callers read them by reflection). It sends
 * OES frames of the capture format on the camera thread by the Android clock, rotated by the
 * sensor orientation; their picture is red in the top-left quadrant, blue elsewhere.
 */
class Camera2Session {
    CameraDevice cameraDevice;
    Surface surface;
    CameraCaptureSession captureSession;
    final CameraCharacteristics cameraCharacteristics;
    final Handler cameraThreadHandler;
    final CameraEnumerationAndroid.CaptureFormat captureFormat;
    final int fpsUnitFactor = 1000;
    final int cameraOrientation;
    final boolean isCameraFrontFacing;
    private final int textureId;
    private final YuvConverter yuvConverter = new YuvConverter();
    private final JavaI420Buffer picture;
    private CapturerObserver observer;
    private long startMs;
    private long frames;

    Camera2Session(CameraCharacteristics characteristics, SurfaceTextureHelper helper, int width, int height, int fps) {
        cameraCharacteristics = characteristics;
        cameraThreadHandler = helper.getHandler();
        textureId = helper.oesTextureId;
        captureFormat = new CameraEnumerationAndroid.CaptureFormat(width, height,
                new CameraEnumerationAndroid.CaptureFormat.FramerateRange(fps * fpsUnitFactor, fps * fpsUnitFactor));
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        cameraOrientation = orientation == null ? 0 : orientation;
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        isCameraFrontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        picture = JavaI420Buffer.allocate(width, height);
        paint(picture.getDataY(), width, height, 1, 81, 41);
        paint(picture.getDataU(), (width + 1) / 2, (height + 1) / 2, 2, 90, 240);
        paint(picture.getDataV(), (width + 1) / 2, (height + 1) / 2, 2, 240, 110);
    }

    /** A plane of w x h (stride w) whose samples cover scale x scale pixels: red's value, or blue's. */
    private void paint(ByteBuffer plane, int w, int h, int scale, int red, int blue) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inRed = x * scale < captureFormat.width / 2 && y * scale < captureFormat.height / 2;
                plane.put(y * w + x, (byte) (inRed ? red : blue));
            }
        }
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            TextureBufferImpl buffer = new TextureBufferImpl(captureFormat.width, captureFormat.height,
                    VideoFrame.TextureBuffer.Type.OES, textureId, new Matrix(), cameraThreadHandler, yuvConverter, null);
            buffer.picture = picture;
            VideoFrame frame = new VideoFrame(buffer, cameraOrientation, SystemClock.elapsedRealtimeNanos());
            try {
                observer.onFrameCaptured(frame);
            } catch (RuntimeException e) {
                Log.w("Camera2Session", "frame sink failed", e);
            }
            frame.release();
            frames++;
            cameraThreadHandler.postAtTime(this, startMs + frames * 1000 * fpsUnitFactor / captureFormat.framerate.max);
        }
    };

    /** On the camera thread, once the capture session runs. */
    void start(CapturerObserver observer) {
        this.observer = observer;
        startMs = SystemClock.uptimeMillis();
        cameraThreadHandler.post(tick);
    }

    /** On the camera thread. */
    void stop() {
        cameraThreadHandler.removeCallbacks(tick);
        if (captureSession != null) captureSession.close();
        if (cameraDevice != null) cameraDevice.close();
        if (surface != null) surface.release();
    }
}
