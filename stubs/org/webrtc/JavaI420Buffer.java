// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import java.nio.ByteBuffer;

/** I420 in one direct buffer, strides width and (width + 1) / 2; garbage-collected, so retain and release do nothing. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height;
    private final ByteBuffer dataY, dataU, dataV;

    private JavaI420Buffer(int width, int height, ByteBuffer all, int sizeY, int sizeC) {
        this.width = width;
        this.height = height;
        dataY = plane(all, 0, sizeY);
        dataU = plane(all, sizeY, sizeC);
        dataV = plane(all, sizeY + sizeC, sizeC);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int sizeC = ((width + 1) / 2) * ((height + 1) / 2);
        return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height + 2 * sizeC), width * height, sizeC);
    }

    private static ByteBuffer plane(ByteBuffer all, int offset, int size) {
        ByteBuffer b = all.duplicate();
        b.position(offset).limit(offset + size);
        return b.slice();
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }
    @Override public VideoFrame.I420Buffer toI420() { return this; }
    @Override public void retain() {}
    @Override public void release() {}
}
