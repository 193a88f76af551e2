package com.garrebex.skyway.core.content.local.source

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import org.webrtc.CapturerObserver
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame

/**
 * This class is used to create a custom video frame source.
 *
 * ex. Use custom video frame source to create a video stream from bitmap.
 * ```
 * // Create VideoFrameSource
 * val source = CustomVideoFrameSource(1280, 720)
 * // Create LocalVideoStream
 * val videoStream = source.createStream()
 *
 * Executors.newSingleThreadScheduledExecutor()
 *   .scheduleAtFixedRate(
 *      { source.updateFrame(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) },
 *       1000 / 30, // 30 FPS
 *       TimeUnit.MILLISECONDS,
 *  )
 * ```
 */
public class CustomVideoFrameSource(
    width: Int,
    height: Int,
) : VideoSource() {

    private val textures = IntArray(1)
    private val observer: CapturerObserver
    private val buffer: TextureBufferImpl

    init {
        // Construction throws when initialize() reports failure, before source is dereferenced
        // below.
        val isInitialized = initialize()
        if (isInitialized.not()) {
            throw IllegalStateException("CustomVideoFrameSource initialization failed.")
        }

        // source!! throws if source is still null after initialize().
        observer = super.source!!
            .capturerObserver

        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])

        buffer = TextureBufferImpl(
            width,
            height,
            VideoFrame.TextureBuffer.Type.RGB,
            textures[0],
            Matrix(),
            textureHelper?.handler,
            yuvConverter,
            null,
        )
    }

    /**
     * Updates the frame with the given bitmap. It should be called by user when need to update the frame.
     * @param bitmap The bitmap to update the frame with.
     * @param rotation The rotation of the frame.
     */
    public fun updateFrame(bitmap: Bitmap, rotation: Int = 0) {
        // The GL calls and the conversion run on the texture helper's handler thread; if
        // textureHelper or its handler is null, the bitmap is dropped silently.
        textureHelper?.handler?.post {
            // Nearest filtering without mipmaps keeps the texture complete, because the default
            // minification filter expects mipmaps.
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_NEAREST,
            )

            // Uploads the bitmap as mip level 0 into the currently bound texture; the buffer
            // converts it using the width and height given at construction.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            val i420Buf: VideoFrame.I420Buffer =
                yuvConverter.convert(buffer)

            // The timestamp is elapsed realtime in nanoseconds, e.g. 1500 ms becomes 1_500_000_000
            // ns.
            val frame = VideoFrame(
                i420Buf,
                rotation,
                TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()),
            )

            observer.onFrameCaptured(frame)
            // Released right after delivery, so an observer that keeps the frame must retain it
            // itself.
            frame.release()
        }
    }
}
