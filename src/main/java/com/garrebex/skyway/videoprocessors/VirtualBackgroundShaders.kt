/*
 * Holds the GLSL fragment shader source that composites the camera texture over a background
 * image, weighted per pixel by the red channel of a segmentation mask; background lookups are
 * scaled and offset separately from the frame coordinates, and output alpha is always 1.
 */
package com.garrebex.skyway.videoprocessors

/**
 * The blend ramps personAlpha from 0 to 1 across threshold ± softness, with softness floored at
 * 0.001 so a zero edge still divides safely; e.g. threshold 0.55, softness 0.08 gives band
 * 0.47–0.63, and confidence 0.55 yields t 0.5, alpha 0.5.
 */
internal object VirtualBackgroundShaders {
    /**
     * Blend `uOriginal` (camera) with `uBackground` (user image) using `uMask`
     * confidence. FBO-local coordinates are matched to background texture UVs via
     * uBgScale* / uBgOffset*.
     */
    const val FRAGMENT_BLEND =
        """
        precision mediump float;

        varying vec2 vTexCoord;

        uniform sampler2D uOriginal;
        uniform sampler2D uBackground;
        uniform sampler2D uMask;

        uniform float uMaskThreshold;
        uniform float uEdgeSoftness;
        uniform float uBgScaleX;
        uniform float uBgScaleY;
        uniform float uBgOffsetX;
        uniform float uBgOffsetY;

        float smootherStep(float edge0, float edge1, float x) {
            float t = clamp((x - edge0) / max(edge1 - edge0, 0.0001), 0.0, 1.0);
            return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
        }

        void main() {
            vec4 original = texture2D(uOriginal, vTexCoord);

            vec2 bgCoord = vec2(
                vTexCoord.x * uBgScaleX + uBgOffsetX,
                vTexCoord.y * uBgScaleY + uBgOffsetY
            );
            vec4 background = texture2D(uBackground, bgCoord);

            float confidence = texture2D(uMask, vTexCoord).r;

            float softness = max(uEdgeSoftness, 0.001);
            float personAlpha = smootherStep(
                uMaskThreshold - softness,
                uMaskThreshold + softness,
                confidence
            );

            vec3 composed = mix(background.rgb, original.rgb, personAlpha);
            gl_FragColor = vec4(composed, 1.0);
        }
    """
}
