package com.garrebex.skyway.videoprocessors

import android.graphics.Bitmap

import com.garrebex.skyway.core.util.Logger

import org.webrtc.VideoFrame

/**
 * Delegates to [GpuVirtualBackgroundRenderer].
 */
class WebRtcVirtualBackgroundGlRenderer {
    private val renderer = GpuVirtualBackgroundRenderer()

    /**
     * Blend [backgroundBitmap] behind the person using [maskBitmap] as a
     * confidence mask. Returns the new GL texture id, or [inputTex] if either
     * bitmap is recycled.
     */
    fun process(
        inputTex: Int,
        inputType: VideoFrame.TextureBuffer.Type,
        backgroundBitmap: Bitmap,
        maskBitmap: Bitmap,
        width: Int,
        height: Int,
        maskThreshold: Float,
        edgeSoftness: Float,
    ): Int {
        // Drawing from a recycled Bitmap fails, so the input texture is returned instead. Callers
        // must therefore accept a result equal to inputTex and must not treat it as a newly
        // created texture.
        if (backgroundBitmap.isRecycled || maskBitmap.isRecycled) {
            Logger.logW("GpuVirtualBackgroundRenderer skipped: recycled bitmap")
            return inputTex
        }
        return renderer.process(
            inputTex = inputTex,
            inputType = inputType,
            backgroundBitmap = backgroundBitmap,
            maskBitmap = maskBitmap,
            width = width,
            height = height,
            maskThreshold = maskThreshold,
            edgeSoftness = edgeSoftness,
        )
    }

    fun release() {
        renderer.release()
    }
}
