/*
 * Defines the hook that a `VideoSource` calls on each captured frame. It also provides a helper
 * that converts a frame's I420 planes into a bitmap using integer arithmetic.
 */
package com.garrebex.skyway.core.content.local.source

import android.graphics.Bitmap

/** Processes the frames of a [VideoSource] before they reach its streams. */
interface VideoProcessor {
    fun onFrameCaptured(videoFrame: VideoFrame): VideoFrame

    companion object {
        /** The frame's I420 picture as an ARGB_8888 bitmap (BT.601); throws when it can't be read. */
        fun videoFrameToBitmapDirect(videoFrame: VideoFrame): Bitmap {
            val b = videoFrame.buffer
            val w = b.width
            val h = b.height
            val y = b.dataY
            val u = b.dataU
            val v = b.dataV
            // One ARGB int per pixel. The chroma planes are half size in both directions, so `row
            // / 2` and `col / 2` pick the U and V samples shared by a 2×2 block, and strides
            // rather than width step between rows.
            val pixels = IntArray(w * h)
            for (row in 0 until h) {
                val cRow = row / 2
                for (col in 0 until w) {
                    // Fixed-point BT.601 scaled by 256: Y is offset by 16 and scaled by 298, U and
                    // V are centred on 128, and +128 rounds before `shr 8`. For example, Y=235
                    // with U=V=128 gives c=65262, d=e=0, so each channel is (65262+128) shr 8 =
                    // 255, which is white.
                    val c = ((y.get(row * b.strideY + col).toInt() and 0xff) - 16) * 298
                    val d = (u.get(cRow * b.strideU + col / 2).toInt() and 0xff) - 128
                    val e = (v.get(cRow * b.strideV + col / 2).toInt() and 0xff) - 128
                    // `coerceIn` clamps results that fall outside a byte, such as those from
                    // saturated chroma.
                    val r = ((c + 409 * e + 128) shr 8).coerceIn(0, 255)
                    val g = ((c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
                    val bl = ((c + 516 * d + 128) shr 8).coerceIn(0, 255)
                    pixels[row * w + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or bl
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        }
    }
}
