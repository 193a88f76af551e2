/*
 * Replaces the background of WebRTC texture frames on the GPU. Each frame is copied to a CPU
 * bitmap and segmented into a person mask. The configured background is counter-rotated to the
 * texture's orientation. The source texture, background and mask go to a GL renderer, and its
 * output texture is wrapped in a new RGB frame. Masks are recomputed only every
 * segmentationIntervalFrames frames and reused in between, and the rotated background is cached
 * until its source bitmap or the rotation changes. One lock guards all cached bitmaps; after
 * dispose, process returns null.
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

class GpuVirtualBackgroundEngine(
    private val config: VirtualBackgroundProcessingConfig,
    private val context: Context? = null,
) {
    /**
     * Taken by process, onActiveStateChanged and dispose, so bitmaps are never recycled while a
     * frame is using them.
     */
    private val lock = Any()
    /**
     * Lazy so the segmenter, which needs a non-null context, is built only when the first mask is
     * needed, and dispose can skip closing one that was never created.
     */
    private val segmenterLazy = lazy { createSegmenter() }
    private val segmenter: SelfieSegmenter
        get() = segmenterLazy.value
    private val yuvConverter = YuvConverter()
    /**
     * Built on first render and released in dispose only if it was ever created.
     */
    private val rendererLazy = lazy { WebRtcVirtualBackgroundGlRenderer() }
    private val renderer: WebRtcVirtualBackgroundGlRenderer
        get() = rendererLazy.value

    private var disposed = false
    /**
     * Counts frames that reach getMask; a count divisible by the interval triggers fresh
     * segmentation, and resetting it to 0 makes the next frame segment.
     */
    private var frameCounter = 0
    /**
     * Owned by the engine: reused on frames between refreshes and recycled when replaced or reset.
     */
    private var lastMaskBitmap: Bitmap? = null
    private var preparedBackgroundBitmap: Bitmap? = null
    /**
     * Identity key for the cache: a different Bitmap instance forces a rebuild even if its pixels
     * are equal.
     */
    private var preparedBackgroundSource: Bitmap? = null
    /**
     * -1 never equals a normalized rotation (0..359), so the first frame after a reset always
     * rebuilds.
     */
    private var preparedBackgroundRotation = -1

    private fun createSegmenter(): SelfieSegmenter {
        // Thrown from inside process's runCatching, so a missing context drops each frame with a
        // warning instead of crashing.
        val ctx = context
            ?: throw IllegalArgumentException("Context required for MediaPipe segmenter")
        return MediaPipeSelfieSegmenter(
            ctx,
            config.mediaPipeModelAsset,
            config.mediaPipeForegroundIndex,
            config.mediaPipeSyncInputSize,
        ).also {
            Logger.logI(
                "Virtual background: MediaPipe segmenter ready (${config.mediaPipeModelAsset})"
            )
        }
    }

    fun process(videoFrame: VideoFrame): VideoFrame? {
        synchronized(lock) {
            if (disposed) {
                return null
            }
            // When inactive, frames pass through untouched and no cached state is used.
            if (!config.isActive) {
                return videoFrame
            }

            return runCatching {
                // The return is non-local because runCatching is inline, so a missing background
                // passes the frame through unchanged.
                val background = config.backgroundImage ?: return videoFrame
                // Non-texture buffers are dropped (null) rather than passed through.
                val buffer = videoFrame.buffer as? TextureBufferImpl
                    ?: return null

                val width = buffer.width
                val height = buffer.height
                // With no mask yet, for example after the first segmentation fails, the original
                // frame is returned.
                val mask = getMask(videoFrame, width, height) ?: return videoFrame
                if (mask.isRecycled) {
                    return videoFrame
                }
                val preparedBackground = getPreparedBackgroundForFrame(
                    background,
                    videoFrame.rotation
                )
                if (preparedBackground.isRecycled) {
                    return videoFrame
                }

                val outputTextureId = try {
                    renderer.process(
                        buffer.textureId,
                        buffer.type,
                        preparedBackground,
                        mask,
                        width,
                        height,
                        config.foregroundThreshold,
                        config.edgeSoftness,
                    )
                } catch (e: Throwable) {
                    Logger.logW("GPU virtual background render failed: ${e.message}")
                    return null
                }

                // Keeps the input's transform matrix, I420 handler, rotation and timestamp, so
                // only the pixel content changes downstream.
                VideoFrame(
                    TextureBufferImpl(
                        width,
                        height,
                        VideoFrame.TextureBuffer.Type.RGB,
                        outputTextureId,
                        buffer.transformMatrix,
                        buffer.toI420Handler,
                        yuvConverter,
                        null
                    ),
                    videoFrame.rotation,
                    videoFrame.timestampNs
                )
            }.getOrElse { e ->
                Logger.logW("GpuVirtualBackgroundEngine process failed: ${e.message}")
                null
            }
        }
    }

    private fun getMask(videoFrame: VideoFrame, width: Int, height: Int): Bitmap? {
        // With an interval of 3, counters 0, 3 and 6 refresh, while 1 and 2 reuse the last mask.
        val shouldRefreshMask = frameCounter % config.segmentationIntervalFrames == 0
        frameCounter++

        if (!shouldRefreshMask && lastMaskBitmap?.isRecycled == false) {
            return lastMaskBitmap
        }

        // If the buffer can't become I420, the previous mask, possibly null, is reused.
        val appFrame = webrtcToAppFrame(videoFrame) ?: return lastMaskBitmap
        val sourceBitmap = try {
            VideoProcessor.videoFrameToBitmapDirect(appFrame)
        } finally {
            // Released in finally so the I420 buffer is freed even if bitmap conversion throws.
            appFrame.buffer.release()
        }

        // Maps any integer into 0..359, for example -90 becomes 270 and 450 becomes 90.
        val normalizedRotation = ((videoFrame.rotation % 360) + 360) % 360
        // Rotates the bitmap upright so the segmenter sees the person in display orientation.
        val rotatedBitmap = if (normalizedRotation == 0) {
            sourceBitmap
        } else {
            rotateBitmap(sourceBitmap, normalizedRotation.toFloat()).also {
                sourceBitmap.recycle()
            }
        }

        val produced = try {
            segmenter.segmentSync(rotatedBitmap)
        } catch (e: Throwable) {
            Logger.logW("Segmentation failed: ${e.message}")
            null
        }
        // Recycled whether segmentation succeeded or not; on failure the stale mask is kept.
        rotatedBitmap.recycle()
        if (produced == null) {
            return lastMaskBitmap
        }

        // Undoes the upright rotation so the mask lines up with the unrotated texture the renderer
        // samples.
        val aligned = alignMaskToFrameOrientation(
            produced,
            width,
            height,
            normalizedRotation
        )
        val scaled = scaleMask(aligned, width, height)
        // Frees the previous mask unless scaling returned that same object.
        if (lastMaskBitmap != null && !lastMaskBitmap!!.isRecycled && lastMaskBitmap !== scaled) {
            lastMaskBitmap!!.recycle()
        }
        lastMaskBitmap = scaled
        return scaled
    }

    /**
     * Consumes its input: when sizes differ, the original is recycled and only the returned bitmap
     * stays valid.
     */
    private fun scaleMask(mask: Bitmap, dstWidth: Int, dstHeight: Int): Bitmap {
        if (mask.width == dstWidth && mask.height == dstHeight) {
            return mask
        }
        val scaled = Bitmap.createScaledBitmap(mask, dstWidth, dstHeight, true)
        if (scaled != mask && !mask.isRecycled) {
            mask.recycle()
        }
        return scaled
    }

    /**
     * Also consumes its input, recycling each intermediate; the result may be the input itself
     * when no rotation or scaling is needed.
     */
    private fun alignMaskToFrameOrientation(
        mask: Bitmap,
        targetWidth: Int,
        targetHeight: Int,
        normalizedRotation: Int
    ): Bitmap {
        var aligned = mask
        if (normalizedRotation != 0) {
            val rotated = rotateBitmap(aligned, -normalizedRotation.toFloat())
            if (rotated != aligned && !aligned.isRecycled) {
                aligned.recycle()
            }
            aligned = rotated
        }

        if (aligned.width != targetWidth || aligned.height != targetHeight) {
            val scaled = Bitmap.createScaledBitmap(
                aligned,
                targetWidth,
                targetHeight,
                true
            )
            if (scaled != aligned && !aligned.isRecycled) {
                aligned.recycle()
            }
            aligned = scaled
        }

        return aligned
    }

    private fun getPreparedBackgroundForFrame(source: Bitmap, rotation: Int): Bitmap {
        val normalizedRotation = ((rotation % 360) + 360) % 360
        // Reuses the cached bitmap only for the same source instance at the same normalized
        // rotation.
        if (
            preparedBackgroundBitmap != null &&
            preparedBackgroundBitmap?.isRecycled == false &&
            preparedBackgroundSource === source &&
            preparedBackgroundRotation == normalizedRotation
        ) {
            return preparedBackgroundBitmap!!
        }

        // The unrotated background is the caller's bitmap and must not be recycled here.
        if (preparedBackgroundBitmap != null && preparedBackgroundBitmap !== preparedBackgroundSource) {
            preparedBackgroundBitmap?.takeIf { !it.isRecycled }?.recycle()
        }

        // Counter-rotate the background so it matches the unrotated frame texture.
        preparedBackgroundBitmap = when (normalizedRotation) {
            90 -> rotateBitmap(source, -90f)
            180 -> rotateBitmap(source, 180f)
            270 -> rotateBitmap(source, 90f)
            else -> source
        }
        preparedBackgroundSource = source
        preparedBackgroundRotation = normalizedRotation
        return preparedBackgroundBitmap!!
    }

    /**
     * Returning the same instance for 0 degrees lets callers tell by identity that nothing new was
     * allocated.
     */
    private fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
        if (degrees == 0f) return source
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            matrix,
            true
        )
    }

    /**
     * Only JavaI420Buffer and TextureBufferImpl are handled; other buffer types give null and make
     * getMask fall back to the last mask.
     */
    private fun webrtcToAppFrame(frame: VideoFrame): AppVideoFrame? {
        val webrtcI420: VideoFrame.I420Buffer? = when (val buffer = frame.buffer) {
            is JavaI420Buffer -> buffer
            is TextureBufferImpl -> buffer.toI420()
            else -> null
        }

        if (webrtcI420 != null) {
            return AppVideoFrame(webrtcI420)
        }

        return null
    }

    /**
     * Activation needs no work; deactivation frees cached bitmaps so the next activation starts
     * from a fresh mask and background.
     */
    fun onActiveStateChanged(active: Boolean) {
        if (!active) {
            synchronized(lock) { resetState() }
        }
    }

    private fun resetState() {
        // At rotation 0 the prepared bitmap is the caller's source, which must stay alive.
        if (preparedBackgroundBitmap !== preparedBackgroundSource) {
            preparedBackgroundBitmap?.takeIf { !it.isRecycled }?.recycle()
        }
        preparedBackgroundBitmap = null
        preparedBackgroundSource = null
        preparedBackgroundRotation = -1
        lastMaskBitmap?.takeIf { !it.isRecycled }?.recycle()
        lastMaskBitmap = null
        frameCounter = 0
    }

    fun dispose() {
        synchronized(lock) {
            // Repeated calls are no-ops, so resources are released only once.
            if (disposed) return
            disposed = true
            resetState()
            if (segmenterLazy.isInitialized()) {
                // Each release is wrapped separately so one failure doesn't skip the rest.
                runCatching { segmenter.close() }
            }
            runCatching { yuvConverter.release() }
            if (rendererLazy.isInitialized()) {
                runCatching { renderer.release() }
            }
        }
    }
}
