package com.garrebex.skyway.videoprocessors

import android.graphics.Bitmap

import org.webrtc.VideoFrame

/**
 * Delegates to [GpuBlurRenderer].
 */
class WebRtcGlRenderer {
    /**
     * Each wrapper owns its own renderer, and release() is the only place it is released. The
     * blurStrength, threshold and softness values are forwarded without clamping.
     */
    private val renderer = GpuBlurRenderer()

    /**
     * Apply the given [maskBitmap] as a confidence mask to [inputTex] and return
     * the texture id produced by [GpuBlurRenderer].
     */
    fun process(
        inputTex: Int,
        inputType: VideoFrame.TextureBuffer.Type,
        maskBitmap: Bitmap,
        width: Int,
        height: Int,
        blurStrength: Int,
        maskThreshold: Float,
        edgeSoftness: Float,
    ): Int = renderer.process(
        inputTex = inputTex,
        inputType = inputType,
        maskBitmap = maskBitmap,
        width = width,
        height = height,
        blurStrength = blurStrength,
        maskThreshold = maskThreshold,
        edgeSoftness = edgeSoftness,
    )

    fun release() {
        renderer.release()
    }
}
