package com.garrebex.skyway.videoprocessors

/** Blur parameters derived from a strength: downscale factor, tap spread and pass count. */
data class BlurTuning(val scale: Float, val spread: Float, val blurPasses: Int)
