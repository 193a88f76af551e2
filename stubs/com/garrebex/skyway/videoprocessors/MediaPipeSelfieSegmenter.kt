// Stand-in for the MediaPipe tasks-vision selfie segmenter. MediaPipe is not served to this build
// and its model asset cannot be had, so no model is loaded: the "person" is a centred ellipse.
package com.garrebex.skyway.videoprocessors

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Gives a confidence mask of the input's size whose red (and green, blue) channel is the
 * confidence: 255 inside an upright centred ellipse, falling to 0 across its edge. The work is
 * done at [inputSize] on the longer side and scaled back up. [modelAsset] and [foregroundIndex]
 * name what the real segmenter would load and read; here they are kept only for the log.
 */
class MediaPipeSelfieSegmenter(
    context: Context,
    private val modelAsset: String,
    private val foregroundIndex: Int,
    private val inputSize: Int,
) : SelfieSegmenter {

    private var closed = false

    init {
        require(inputSize > 0) { "inputSize must be positive: $inputSize" }
    }

    @Synchronized
    override fun segmentSync(bitmap: Bitmap): Bitmap? {
        check(!closed) { "Segmenter ($modelAsset, channel $foregroundIndex) is closed" }
        val scale = inputSize.toFloat() / max(bitmap.width, bitmap.height)
        val w = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
        val h = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Distance in ellipse units: 1.0 on an ellipse 0.6 wide and 0.85 high.
                val dx = ((x + 0.5f) / w - 0.5f) / 0.3f
                val dy = ((y + 0.5f) / h - 0.55f) / 0.425f
                val d = sqrt(dx * dx + dy * dy)
                val c = (((1.1f - d) / 0.2f).coerceIn(0f, 1f) * 255).roundToInt()
                pixels[y * w + x] = Color.rgb(c, c, c)
            }
        }
        val small = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        if (w == bitmap.width && h == bitmap.height) return small
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true).also {
            if (it !== small) small.recycle()
        }
    }

    @Synchronized
    override fun close() {
        closed = true
    }
}
