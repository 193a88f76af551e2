// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens the named camera through camera2 on the camera thread (the SurfaceTextureHelper's):
 * openCamera, a capture session on the helper's surface, a repeating TEMPLATE_RECORD request.
 * {@code currentSession} is the running session.
 */
public class Camera2Capturer implements CameraVideoCapturer {
    private final Context context;
    private String cameraName;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private int width, height, framerate;
    /** The session being opened (camera thread only); close drops it. */
    private Camera2Session opening;
    private volatile Camera2Session currentSession;

    /**
     * The events handler is ignored, so no camera opening, error, freeze or close callbacks reach
     * it, unlike WebRTC's capturer, which reports them.
     */
    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.context = context;
        this.cameraName = cameraName;
    }

    public void initialize(SurfaceTextureHelper helper, Context applicationContext, CapturerObserver observer) {
        this.helper = helper;
        this.observer = observer;
    }

    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        helper.getHandler().post(() -> open(null));
    }

    /** Returns once the session is closed and its frames stopped. */
    public void stopCapture() {
        Handler h = helper.getHandler();
        if (h.getLooper().isCurrentThread()) {
            close(true);
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        if (!h.post(() -> { close(true); done.countDown(); })) return;
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void switchCamera(CameraSwitchHandler switchHandler, String cameraName) {
        // Switching closes and reopens even when nothing is capturing or another switch is still
        // pending, whereas WebRTC's capturer reports a camera switch error in those cases.
        helper.getHandler().post(() -> {
            close(false);
            this.cameraName = cameraName;
            open(switchHandler);
        });
    }

    public void dispose() { stopCapture(); }

    private void close(boolean notify) {
        opening = null;
        Camera2Session s = currentSession;
        currentSession = null;
        if (s == null) return;
        s.stop();
        if (notify) observer.onCapturerStopped();
    }

    /**
     * A failed open is reported at once, unlike WebRTC's capturer, which retries opening a few
     * times after a delay before it reports failure.
     */
    private void open(CameraSwitchHandler switchHandler) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            Camera2Session s = new Camera2Session(manager.getCameraCharacteristics(cameraName), helper, width, height, framerate);
            opening = s;
            manager.openCamera(cameraName, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    s.cameraDevice = device;
                    s.surface = new Surface(helper.surfaceTexture);
                    try {
                        device.createCaptureSession(Collections.singletonList(s.surface), new CameraCaptureSession.StateCallback() {
                            @Override public void onConfigured(CameraCaptureSession session) {
                                s.captureSession = session;
                                started(s, switchHandler);
                            }
                            @Override public void onConfigureFailed(CameraCaptureSession session) { failed(s, switchHandler, "configure failed"); }
                        }, s.cameraThreadHandler);
                    } catch (Exception e) {
                        failed(s, switchHandler, e.toString());
                    }
                }
                @Override public void onDisconnected(CameraDevice device) { failed(s, switchHandler, "disconnected"); }
                @Override public void onError(CameraDevice device, int error) { failed(s, switchHandler, "error " + error); }
            }, helper.getHandler());
        } catch (Exception e) {
            failed(null, switchHandler, e.toString());
        }
    }

    private void started(Camera2Session s, CameraSwitchHandler switchHandler) {
        if (opening != s) {
            s.stop();
            return;
        }
        try {
            CaptureRequest.Builder request = s.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            CameraEnumerationAndroid.CaptureFormat.FramerateRange fps = s.captureFormat.framerate;
            request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(fps.min / s.fpsUnitFactor, fps.max / s.fpsUnitFactor));
            request.addTarget(s.surface);
            s.captureSession.setRepeatingRequest(request.build(), null, s.cameraThreadHandler);
        } catch (Exception e) {
            failed(s, switchHandler, e.toString());
            return;
        }
        opening = null;
        currentSession = s;
        if (switchHandler != null) switchHandler.onCameraSwitchDone(s.isCameraFrontFacing);
        else observer.onCapturerStarted(true);
        s.start(observer);
    }

    /** A failed opening reports to its caller; a failed running session stops. */
    private void failed(Camera2Session s, CameraSwitchHandler switchHandler, String error) {
        Log.w("Camera2Capturer", cameraName + ": " + error);
        if (s != null && s == currentSession) close(true);
        else if (s != null) s.stop();
        if (s != null && s != opening) return;
        opening = null;
        if (switchHandler != null) switchHandler.onCameraSwitchError(error);
        else observer.onCapturerStarted(false);
    }
}
