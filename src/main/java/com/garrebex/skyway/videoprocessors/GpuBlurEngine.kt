/*
 * Blurs the background of WebRTC texture frames on the GPU, using a person mask from a selfie
 * segmenter. process holds a lock for each frame and asks getMask for a mask at the frame's size.
 * It then hands the texture and mask to the renderer and wraps the returned texture in a new RGB
 * frame that keeps the input's transform, rotation and timestamp. getMask segments every
 * segmentationIntervalFrames frames, or whenever no usable mask is cached. It makes the frame an
 * upright bitmap, segments it and rotates and scales the result back, and otherwise reuses
 * lastMaskBitmap. The segmenter and renderer are created on first use, and dispose releases them
 * with the cached mask, after which process returns null.
 */
package com.garrebex.skyway.videoprocessors

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.garrebex.skyway.core.content.local.source.VideoProcessor
import com.garrebex.skyway.core.util.Logger
import org.webrtc.JavaI420Buffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter
import com.garrebex.skyway.core.content.local.source.VideoFrame as AppVideoFrame

internal class GpuBlurEngine(
    private val config: BlurProcessingConfig,
    private val context: Context? = null
) {
    /**
     * The Lazy itself is kept so dispose can call isInitialized and never build a segmenter just
     * to close it.
     */
    private val segmenterLazy = lazy { createSegmenter() }
    private val segmenter: SelfieSegmenter by segmenterLazy
    private val rendererLazy = lazy { WebRtcGlRenderer() }
    private val renderer: WebRtcGlRenderer by rendererLazy
    private val yuvConverter = YuvConverter()
    /**
     * Guards frameCounter, lastMaskBitmap and disposed across process, onActiveStateChanged and
     * dispose.
     */
    private val lock = Any()
    private var disposed = false

    private var frameCounter = 0
    /**
     * Owned by this engine: reused between segmentation runs and returned as the fallback whenever
     * a run fails, and recycled when replaced, on deactivation and on dispose.
     */
    private var lastMaskBitmap: Bitmap? = null

    private fun createSegmenter(): SelfieSegmenter {
        // Runs on the first segmentation, inside process's outer try, so a missing context is
        // logged there and the frame becomes null.
        val ctx = context ?: throw IllegalArgumentException(
            "Context required for MediaPipe segmenter"
        )
        val seg = MediaPipeSelfieSegmenter(
            ctx,
            config.mediaPipeModelAsset,
            config.mediaPipeForegroundIndex,
            config.mediaPipeSyncInputSize
        )
        Logger.logI("Blur: MediaPipe segmenter ready (${config.mediaPipeModelAsset})")
        return seg
    }

    fun process(videoFrame: VideoFrame): VideoFrame? {
        synchronized(lock) {
            if (disposed) return null
            // An inactive config passes frames through untouched, without touching the mask state.
            if (!config.isActive) return videoFrame

            return try {
                // Only texture buffers can reach the GL renderer, so any other buffer type yields
                // null instead of the original frame.
                val buffer = videoFrame.buffer as? TextureBufferImpl ?: return null
                val width = buffer.width
                val height = buffer.height

                val maskBitmap = getMask(videoFrame, width, height)
                // With no usable mask yet, the unblurred frame is forwarded.
                if (maskBitmap == null || maskBitmap.isRecycled) return videoFrame

                val textureId = try {
                    renderer.process(
                        buffer.textureId,
                        buffer.type,
                        maskBitmap,
                        width,
                        height,
                        config.blurStrength,
                        config.foregroundThreshold,
                        config.edgeSoftness
                    )
                } catch (t: Throwable) {
                    Logger.logW("GPU blur failed: ${t.message}")
                    return null
                }

                // The output is typed RGB whatever the input texture type was, and it reuses the
                // input's transform matrix and I420 handler together with this engine's
                // yuvConverter.
                val output = TextureBufferImpl(
                    width, height,
                    VideoFrame.TextureBuffer.Type.RGB,
                    textureId,
                    buffer.transformMatrix,
                    buffer.toI420Handler,
                    yuvConverter,
                    null
                )

                VideoFrame(output, videoFrame.rotation, videoFrame.timestampNs)
            } catch (t: Throwable) {
                Logger.logW("GpuBlurEngine process failed: ${t.message}")
                null
            }
        }
    }

    fun onActiveStateChanged(active: Boolean) {
        // Clearing the counter makes the first frame after reactivation segment again instead of
        // reusing a stale mask.
        if (!active) synchronized(lock) {
            lastMaskBitmap?.takeIf { !it.isRecycled }?.recycle()
            lastMaskBitmap = null
            frameCounter = 0
        }
    }

    private fun getMask(videoFrame: VideoFrame, width: Int, height: Int): Bitmap? {
        // The interval must be positive. With an interval of 3, counters 0, 3 and 6 segment, while
        // 1, 2, 4 and 5 reuse the cached mask.
        val shouldSegment = frameCounter % config.segmentationIntervalFrames == 0
        frameCounter++

        // Between segmentation intervals the previous mask is reused.
        if (!shouldSegment && lastMaskBitmap != null && lastMaskBitmap?.isRecycled == false) {
            return lastMaskBitmap
        }

        // From here on, each failure returns the previous mask, which may be null.
        val appFrame = webrtcToAppFrame(videoFrame) ?: return lastMaskBitmap
        var inputBitmap: Bitmap? = null
        try {
            inputBitmap = VideoProcessor.videoFrameToBitmapDirect(appFrame)
        } finally {
            // The I420 buffer is released whether or not the bitmap conversion throws.
            appFrame.buffer.release()
        }
        if (inputBitmap == null || inputBitmap.isRecycled) return lastMaskBitmap

        // Maps any rotation into 0..359; for example, -90 becomes 270 and 450 becomes 90.
        val normalizedRotation = ((videoFrame.rotation % 360) + 360) % 360
        // The segmenter receives an upright image, and the unrotated source is recycled once the
        // rotated copy exists.
        val upright = if (normalizedRotation != 0) {
            rotateBitmap(inputBitmap, normalizedRotation.toFloat()).also {
                inputBitmap.recycle()
            }
        } else {
            inputBitmap
        }

        val segmentedRaw = try {
            segmenter.segmentSync(upright)
        } catch (t: Throwable) {
            Logger.logW("Segmentation failed: ${t.message}")
            null
        } finally {
            // The upright bitmap is recycled whether segmentation succeeds or throws.
            if (!upright.isRecycled) upright.recycle()
        }
        if (segmentedRaw == null) return lastMaskBitmap

        // Rotating by the negated angle lines the mask up with the unrotated texture the renderer
        // samples.
        val segmentedAligned = alignMaskToFrameOrientation(
            segmentedRaw,
            width,
            height,
            normalizedRotation
        )
        val scaled = scaleMask(segmentedAligned, width, height)

        // The identity check keeps the bitmap about to be cached from being recycled.
        if (lastMaskBitmap != null && lastMaskBitmap?.isRecycled == false && lastMaskBitmap !== scaled) {
            lastMaskBitmap?.recycle()
        }
        lastMaskBitmap = scaled
        return scaled
    }

    private fun scaleMask(mask: Bitmap, dstWidth: Int, dstHeight: Int): Bitmap {
        if (mask.width == dstWidth && mask.height == dstHeight) return mask
        val scaled = Bitmap.createScaledBitmap(mask, dstWidth, dstHeight, true)
        if (scaled !== mask && !mask.isRecycled) {
            mask.recycle()
        }
        return scaled
    }

    private fun alignMaskToFrameOrientation(
        mask: Bitmap,
        targetWidth: Int,
        targetHeight: Int,
        normalizedRotation: Int
    ): Bitmap {
        var current = mask
        if (normalizedRotation != 0) {
            // Undo the rotation applied to the frame before segmentation.
            val rotated = rotateBitmap(current, -normalizedRotation.toFloat())
            // The check is needed because the result can be the same object as the input.
            if (rotated !== current && !current.isRecycled) {
                current.recycle()
            }
            current = rotated
        }

        if (current.width == targetWidth && current.height == targetHeight) {
            return current
        }
        val scaled = Bitmap.createScaledBitmap(current, targetWidth, targetHeight, true)
        if (scaled !== current && !current.isRecycled) {
            current.recycle()
        }
        return scaled
    }

    private fun rotateBitmap(src: Bitmap, degrees: Float): Bitmap {
        if (degrees == 0f) return src
        val m = Matrix().apply { postRotate(degrees) }
        // For 90 or 270 degrees, width and height swap; for example, 640x480 becomes 480x640.
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    }

    private fun webrtcToAppFrame(frame: VideoFrame): AppVideoFrame? {
        // A texture buffer is converted to a new I420 buffer, while other buffer types return null
        // so getMask falls back to the cached mask.
        val i420 = when (val b = frame.buffer) {
            is JavaI420Buffer -> b
            is TextureBufferImpl -> b.toI420()
            else -> null
        } ?: return null
        return AppVideoFrame(i420)
    }

    fun dispose() {
        synchronized(lock) {
            // Repeated calls are ignored.
            if (disposed) return
            disposed = true
            lastMaskBitmap?.takeIf { !it.isRecycled }?.recycle()
            lastMaskBitmap = null
            // Only instances that were actually created are closed, and each release is wrapped so
            // one failure doesn't skip the rest.
            if (segmenterLazy.isInitialized()) {
                runCatching { segmenter.close() }
            }
            runCatching { yuvConverter.release() }
            if (rendererLazy.isInitialized()) {
                runCatching { renderer.release() }
            }
        }
    }
}
