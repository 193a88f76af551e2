// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;
import java.util.concurrent.atomic.AtomicInteger;

/** A texture frame buffer; its release callback runs when the last reference is released. */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width, height, id;
    private final Type type;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);
    /** What a stand-in camera drew into the texture (GL can't be read here), or null. */
    VideoFrame.I420Buffer picture;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
            YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.releaseCallback = releaseCallback;
    }

    @Override public Type getType() { return type; }
    @Override public int getTextureId() { return id; }
    @Override public Matrix getTransformMatrix() { return transformMatrix; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    public Handler getToI420Handler() { return toI420Handler; }
    public YuvConverter getYuvConverter() { return yuvConverter; }
    @Override public VideoFrame.I420Buffer toI420() { return yuvConverter.convert(this); }
    @Override public void retain() { refCount.incrementAndGet(); }

    @Override public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }
}
