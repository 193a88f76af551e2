// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A GL renderer's stand-in: it draws nothing; it counts frames, keeps the last one's size, rotation and buffer kind, and its settings. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private int framesRendered, frameWidth, frameHeight, frameRotation;
    private String lastFrameType;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror, zOrderMediaOverlay, released;

    public SurfaceViewRenderer(Context context) { super(context); }

    @Override public synchronized void onFrame(VideoFrame frame) {
        if (released) return;
        framesRendered++;
        VideoFrame.Buffer b = frame.getBuffer();
        frameWidth = b.getWidth();
        frameHeight = b.getHeight();
        frameRotation = frame.getRotation();
        lastFrameType = b instanceof VideoFrame.TextureBuffer ? ((VideoFrame.TextureBuffer) b).getType().name() : "I420";
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) { this.scalingType = scalingType; }
    public void setMirror(boolean mirror) { this.mirror = mirror; }

    @Override public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        zOrderMediaOverlay = isMediaOverlay;
        super.setZOrderMediaOverlay(isMediaOverlay);
    }

    /** Drops the shown picture (size, rotation and kind); the count stays. */
    public synchronized void clearImage() {
        frameWidth = frameHeight = frameRotation = 0;
        lastFrameType = null;
    }

    public synchronized void release() { released = true; }
    public synchronized int getFramesRendered() { return framesRendered; }
    public synchronized int getFrameWidth() { return frameWidth; }
    public synchronized int getFrameHeight() { return frameHeight; }
    public synchronized int getFrameRotation() { return frameRotation; }
    public synchronized String getLastFrameType() { return lastFrameType; }
    public RendererCommon.ScalingType getScalingType() { return scalingType; }
    public boolean getMirror() { return mirror; }
    public boolean isZOrderMediaOverlay() { return zOrderMediaOverlay; }
    public synchronized boolean isReleased() { return released; }
}
