package com.garrebex.skyway.videoprocessors

/**
 * Configuration for [BlurProcessor]; the same fields as [VirtualBackgroundProcessingConfig] with
 * [blurStrength] in place of the background image.
 */
data class BlurProcessingConfig(

    /** Background blur strength, 0 (none) to 100 (strongest). */
    var blurStrength: Int = 50,

    /** When false, frames pass through unchanged. */
    var isActive: Boolean = true,

    /** Segmentation confidence threshold between person and background. */
    var foregroundThreshold: Float = 0.55f,

    /** Soft-edge width for anti-aliased blending (0 = hard edge, 1 = fully soft). */
    var edgeSoftness: Float = 0.08f,

    /** Asset filename for the segmentation model. */
    var mediaPipeModelAsset: String = "selfie_segmenter.tflite",

    /** Which confidence-mask channel to use as the foreground. */
    var mediaPipeForegroundIndex: Int = 0,

    /** Input size used for segmentation. */
    var mediaPipeSyncInputSize: Int = 256,

    /** Run new segmentation every N-th texture frame. */
    var segmentationIntervalFrames: Int = 1,
)
