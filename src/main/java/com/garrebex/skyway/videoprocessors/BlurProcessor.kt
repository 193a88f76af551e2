package com.garrebex.skyway.videoprocessors

import android.content.Context

import com.garrebex.skyway.core.content.local.source.TextureVideoProcessor
import com.garrebex.skyway.core.util.Logger

import org.webrtc.VideoFrame

/**
 * Texture-path [TextureVideoProcessor] that blurs the background behind the person using
 * on-device segmentation. Without a context, or if the engine cannot be built or a frame fails,
 * `null` is returned so the original frame passes through unmodified.
 *
 * @param config Initial configuration; the setters below write through to it.
 * @param context Context used to create the engine; without it no processing happens.
 */
public class BlurProcessor(
    config: BlurProcessingConfig = BlurProcessingConfig(),
    context: Context? = null,
) : TextureVideoProcessor {

    public val config: BlurProcessingConfig = config

    private val gpuEngine: GpuBlurEngine? = when (context) {
        null -> {
            Logger.logW("BlurProcessor requires a non-null Context parameter")
            null
        }
        else -> try {
            GpuBlurEngine(config, context.applicationContext)
        } catch (e: Exception) {
            Logger.logW("BlurProcessor initialization failed: ${e.message}")
            null
        }
    }

    /** Blur strength, clamped to 0..100. */
    public var blurStrength: Int
        get() = config.blurStrength
        set(value) {
            config.blurStrength = value.coerceIn(0, 100)
        }

    /** Toggle processing at runtime; only a real change reaches the engine. */
    public var isActive: Boolean
        get() = config.isActive
        set(value) {
            val wasActive = config.isActive
            config.isActive = value
            if (wasActive != value) gpuEngine?.onActiveStateChanged(value)
        }

    init {
        blurStrength = config.blurStrength
    }

    /** Returns a new frame with the background blurred, or `null` to pass the original through. */
    override fun onTextureFrameCaptured(videoFrame: VideoFrame): VideoFrame? {
        val engine = gpuEngine ?: return null
        return try {
            engine.process(videoFrame)
        } catch (e: Throwable) {
            Logger.logW("BlurProcessor GPU failed: ${e.message}")
            null
        }
    }

    public fun dispose() {
        runCatching { gpuEngine?.dispose() }
    }

    // Returns the frame unchanged; processing happens in `onTextureFrameCaptured`.
    override fun onFrameCaptured(
        videoFrame: com.garrebex.skyway.core.content.local.source.VideoFrame
    ): com.garrebex.skyway.core.content.local.source.VideoFrame = videoFrame
}
