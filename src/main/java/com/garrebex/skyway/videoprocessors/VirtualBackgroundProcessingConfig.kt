package com.garrebex.skyway.videoprocessors

import android.graphics.Bitmap

/**
 * Configuration for [VirtualBackgroundProcessor].
 *
 *  - [segmentationIntervalFrames] = 1 → segment every frame
 *  - [segmentationIntervalFrames] = 2 → segment every other frame
 */
data class VirtualBackgroundProcessingConfig(

    /** Background image to composite behind the segmented person. */
    var backgroundImage: Bitmap? = null,

    /** When false, frames pass through unchanged. */
    var isActive: Boolean = true,

    /** Segmentation confidence threshold dead-center of person vs background. */
    var foregroundThreshold: Float = 0.55f,

    /** Soft-edge width for anti-aliased compositing (0 = hard edge, 1 = fully soft). */
    var edgeSoftness: Float = 0.08f,

    // ─── MediaPipe selfie segmenter model ────────────────────────────────────

    /**
     * Asset filename for the MediaPipe segmentation model.
     */
    var mediaPipeModelAsset: String = "selfie_segmenter.tflite",

    /**
     * Which confidence-mask channel to use as the foreground.
     */
    var mediaPipeForegroundIndex: Int = 0,

    /**
     * Input size used for MediaPipe segmentation.
     */
    var mediaPipeSyncInputSize: Int = 256,

    /**
     * Run new segmentation every N-th texture frame.
     */
    var segmentationIntervalFrames: Int = 1,
)
