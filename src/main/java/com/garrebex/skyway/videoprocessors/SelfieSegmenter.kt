package com.garrebex.skyway.videoprocessors

import android.graphics.Bitmap

/** Turns a picture into a confidence mask of the person (red channel, 0..255). */
interface SelfieSegmenter {
    /** Returns the mask for [bitmap], or null when segmentation fails. */
    fun segmentSync(bitmap: Bitmap): Bitmap?

    fun close()
}
