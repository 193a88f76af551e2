package com.garrebex.skyway.videoprocessors

import android.content.Context
import android.graphics.Bitmap

import com.garrebex.skyway.core.content.local.source.TextureVideoProcessor
import com.garrebex.skyway.core.util.Logger

import org.webrtc.VideoFrame

/**
 * Texture-path [TextureVideoProcessor] that replaces the background behind the
 * person with a custom image using on-device segmentation.
 *
 * If the GPU engine cannot initialise or a frame fails, `null` is returned so the
 * original VideoFrame passes through unmodified.
 *
 * ### Model
 * Default [VirtualBackgroundProcessingConfig.mediaPipeModelAsset] is
 * `"selfie_segmenter.tflite"`.
 *
 * ### Usage
 * ```kotlin
 * val processor = VirtualBackgroundProcessor(context = applicationContext).apply {
 *     backgroundImage = background
 *     segmentationIntervalFrames = 2
 * }
 * ```
 *
 * @param config Initial configuration.
 * @param context Context used to create the engine; without it no processing happens.
 */
public class VirtualBackgroundProcessor(
    config: VirtualBackgroundProcessingConfig = VirtualBackgroundProcessingConfig(),
    context: Context? = null,
) : TextureVideoProcessor {

    /**
     * The property setters below write through to this object, and the engine is built from the
     * instance held at construction, so assigning a new config afterwards does not rebuild the
     * engine.
     */
    public var config: VirtualBackgroundProcessingConfig = config

    private var gpuEngine: GpuVirtualBackgroundEngine? = null

    /** Set when engine initialization failed. */
    private var initError: Throwable? = null

    /** Active background image. */
    public var backgroundImage: Bitmap?
        get() = config.backgroundImage
        set(value) {
            config.backgroundImage = value
        }

    /** Toggle processing at runtime without removing the processor. */
    public var isActive: Boolean
        get() = config.isActive
        set(value) {
            // Only a real transition is forwarded, so setting the same value repeatedly never
            // calls the engine.
            val wasActive = config.isActive
            config.isActive = value
            if (wasActive != value) {
                gpuEngine?.onActiveStateChanged(value)
            }
        }

    public var foregroundThreshold: Float
        get() = config.foregroundThreshold
        set(value) {
            // Kept within 0..1 to match the range of the mask confidence it is compared against.
            config.foregroundThreshold = value.coerceIn(0f, 1f)
        }

    public var edgeSoftness: Float
        get() = config.edgeSoftness
        set(value) {
            config.edgeSoftness = value.coerceIn(0f, 1f)
        }

    /**
     * Run segmentation once every N texture frames, clamped to 1..100.
     */
    public var segmentationIntervalFrames: Int
        get() = config.segmentationIntervalFrames
        set(value) {
            config.segmentationIntervalFrames = value.coerceIn(1, 100)
        }

    init {
        // Without a context, gpuEngine stays null and every frame passes through unchanged.
        if (context == null) {
            val error = IllegalArgumentException(
                "VirtualBackgroundProcessor requires a non-null Context parameter"
            )
            Logger.logW("VirtualBackgroundProcessor: ${error.message}")
            initError = error
        } else {
            try {
                gpuEngine = GpuVirtualBackgroundEngine(
                    config = config,
                    context = context.applicationContext,
                )
            } catch (e: UnsupportedOperationException) {
                Logger.logW("VirtualBackgroundProcessor: MediaPipe not available: ${e.message}")
                initError = e
            } catch (e: Exception) {
                Logger.logW("VirtualBackgroundProcessor initialization failed: ${e.message}")
                initError = e
            }
        }
    }

    /**
     * Returns a new frame with the background replaced, or `null` to pass the
     * original through.
     */
    override fun onTextureFrameCaptured(videoFrame: VideoFrame): VideoFrame? {
        val engine = gpuEngine ?: return null

        return try {
            engine.process(videoFrame)
        } catch (e: Throwable) {
            Logger.logW("VirtualBackgroundProcessor GPU failed: ${e.message}")
            null
        }
    }

    public fun dispose() {
        try {
            gpuEngine?.dispose()
        } catch (_: Throwable) {
            // Ignore cleanup failures during disposal.
        }
    }

    // Returns the frame unchanged; processing happens in `onTextureFrameCaptured`.
    override fun onFrameCaptured(
        videoFrame: com.garrebex.skyway.core.content.local.source.VideoFrame
    ): com.garrebex.skyway.core.content.local.source.VideoFrame = videoFrame
}
