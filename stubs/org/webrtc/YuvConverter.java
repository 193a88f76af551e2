// Stands in for the WebRTC Android library (its served build lacks called members; its native library can't load here).
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Converts a texture to I420. Without GL a texture's pixels can't be read: a stand-in camera's
 * texture converts to the picture it carries, any other to a uniform mid-grey.
 */
public class YuvConverter {
    public YuvConverter() {}

    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer buffer) {
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        JavaI420Buffer out = JavaI420Buffer.allocate(w, h);
        VideoFrame.I420Buffer picture =
                buffer instanceof TextureBufferImpl ? ((TextureBufferImpl) buffer).picture : null;
        if (picture != null && picture.getWidth() == w && picture.getHeight() == h) {
            out.getDataY().put(picture.getDataY());
            out.getDataU().put(picture.getDataU());
            out.getDataV().put(picture.getDataV());
        } else {
            fill(out.getDataY());
            fill(out.getDataU());
            fill(out.getDataV());
        }
        return out;
    }

    private static void fill(ByteBuffer plane) {
        while (plane.hasRemaining()) plane.put((byte) 128);
    }

    public void release() {}
}
