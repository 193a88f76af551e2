/*
 * Blurs the background of a video frame on the GPU while keeping pixels where a mask bitmap's red
 * channel is high sharp. process first copies the input texture (external OES or 2D) into a
 * full-size target. It then uploads the mask and smooths it with three separable passes, and
 * downsamples the copy and blurs it with a number of horizontal-then-vertical passes picked from
 * blurStrength. A final blend draws into one of three rotating output targets and returns that
 * target's texture id. Every program and render target is a field reused across calls until
 * release frees them.
 */
package com.garrebex.skyway.videoprocessors

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import kotlin.math.roundToInt
import org.webrtc.VideoFrame

/**
 * Every member issues GLES20 calls, so construction, process and release need a GL context current
 * on the calling thread.
 */
class GpuBlurRenderer {

    companion object {
        /**
         * Number of output targets written in turn, so a texture returned by one call is not drawn
         * into again for the next two calls.
         */
        private const val OUTPUT_POOL_SIZE = 3

        /**
         * Only used as the divisor of MASK_BLUR_RADIUS: the mask tap step is 1.5 / 256 ≈ 0.00586
         * in texture coordinates, the same for any frame size.
         */
        private const val MASK_NATIVE_SIZE = 256f
        private const val MASK_BLUR_PASSES = 3
        private const val MASK_BLUR_RADIUS = 1.5f

        /**
         * Range that blur strength 0..100 maps onto linearly; the spread multiplies the blur tap
         * step.
         */
        private const val MIN_SPREAD = 0f
        private const val MAX_SPREAD = 4.2f

        /**
         * Fraction of the frame size used for the blur targets: weak blurs run at 20% size, full
         * strength at 100%.
         */
        private const val MIN_BLUR_SCALE = 0.20f
        private const val MAX_BLUR_SCALE = 1.0f

        /**
         * Lower bound in pixels on each side of the blur targets after scaling.
         */
        private const val MIN_BLUR_SIZE = 64

        // Pass-through vertex shader shared by all programs.
        internal const val VERT = """
        attribute vec4 aPosition;
        attribute vec2 aTexCoord;
        varying vec2 vTexCoord;

        void main() {
            gl_Position = aPosition;
            vTexCoord = aTexCoord;
        }
    """

        /**
         * Plain copy; also does the downsample into blurA, where the smaller viewport shrinks the
         * image.
         */
        internal const val COPY_2D_FRAGMENT = """
        precision mediump float;
        varying vec2 vTexCoord;
        uniform sampler2D uTexture;

        void main() {
            gl_FragColor = texture2D(uTexture, vTexCoord);
        }
    """

        /**
         * External OES textures can't be read through sampler2D, so this copy needs the extension
         * and samplerExternalOES.
         */
        internal const val COPY_OES_FRAGMENT = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 vTexCoord;
        uniform samplerExternalOES uTexture;

        void main() {
            gl_FragColor = texture2D(uTexture, vTexCoord);
        }
    """

        /**
         * Nine taps whose weights sum to 1.00 (0.05+0.09+0.12+0.15+0.18+0.15+0.12+0.09+0.05), so a
         * flat mask area keeps its value. Only red is read and written back as grey; uOffset sets
         * the direction and step.
         */
        internal const val MASK_BLUR_FRAGMENT = """
        precision mediump float;
        varying vec2 vTexCoord;
        uniform sampler2D uMask;
        uniform vec2 uOffset;

        void main() {
            float c = 0.0;
            c += texture2D(uMask, vTexCoord - 4.0 * uOffset).r * 0.05;
            c += texture2D(uMask, vTexCoord - 3.0 * uOffset).r * 0.09;
            c += texture2D(uMask, vTexCoord - 2.0 * uOffset).r * 0.12;
            c += texture2D(uMask, vTexCoord - 1.0 * uOffset).r * 0.15;
            c += texture2D(uMask, vTexCoord).r                 * 0.18;
            c += texture2D(uMask, vTexCoord + 1.0 * uOffset).r * 0.15;
            c += texture2D(uMask, vTexCoord + 2.0 * uOffset).r * 0.12;
            c += texture2D(uMask, vTexCoord + 3.0 * uOffset).r * 0.09;
            c += texture2D(uMask, vTexCoord + 4.0 * uOffset).r * 0.05;
            gl_FragColor = vec4(c, c, c, 1.0);
        }
    """
    }

    private val copy2D = GlProgram(VERT, COPY_2D_FRAGMENT)

    private val copyOes = GlProgram(VERT, COPY_OES_FRAGMENT)

    /**
     * Same nine weights; one step is texOffset * uSpread, and texOffset is 1 / blurWidth, so with
     * spread 2.1 the taps sit at 0, ±2.1, ±4.2, ±6.3 and ±8.4 texels.
     */
    private val blurH = GlProgram(
        VERT,
        """
        precision mediump float;
        varying vec2 vTexCoord;
        uniform sampler2D uTexture;
        uniform float texOffset;
        uniform float uSpread;

        void main() {
            vec4 color = vec4(0.0);

            color += texture2D(uTexture, vTexCoord + vec2(-4.0 * texOffset * uSpread, 0.0)) * 0.05;
            color += texture2D(uTexture, vTexCoord + vec2(-3.0 * texOffset * uSpread, 0.0)) * 0.09;
            color += texture2D(uTexture, vTexCoord + vec2(-2.0 * texOffset * uSpread, 0.0)) * 0.12;
            color += texture2D(uTexture, vTexCoord + vec2(-1.0 * texOffset * uSpread, 0.0)) * 0.15;
            color += texture2D(uTexture, vTexCoord) * 0.18;
            color += texture2D(uTexture, vTexCoord + vec2( 1.0 * texOffset * uSpread, 0.0)) * 0.15;
            color += texture2D(uTexture, vTexCoord + vec2( 2.0 * texOffset * uSpread, 0.0)) * 0.12;
            color += texture2D(uTexture, vTexCoord + vec2( 3.0 * texOffset * uSpread, 0.0)) * 0.09;
            color += texture2D(uTexture, vTexCoord + vec2( 4.0 * texOffset * uSpread, 0.0)) * 0.05;

            gl_FragColor = color;
        }
    """
    )

    /**
     * Vertical counterpart, with texOffset set to 1 / blurHeight; one blur pass is blurH followed
     * by blurV.
     */
    private val blurV = GlProgram(
        VERT,
        """
        precision mediump float;
        varying vec2 vTexCoord;
        uniform sampler2D uTexture;
        uniform float texOffset;
        uniform float uSpread;

        void main() {
            vec4 color = vec4(0.0);

            color += texture2D(uTexture, vTexCoord + vec2(0.0, -4.0 * texOffset * uSpread)) * 0.05;
            color += texture2D(uTexture, vTexCoord + vec2(0.0, -3.0 * texOffset * uSpread)) * 0.09;
            color += texture2D(uTexture, vTexCoord + vec2(0.0, -2.0 * texOffset * uSpread)) * 0.12;
            color += texture2D(uTexture, vTexCoord + vec2(0.0, -1.0 * texOffset * uSpread)) * 0.15;
            color += texture2D(uTexture, vTexCoord) * 0.18;
            color += texture2D(uTexture, vTexCoord + vec2(0.0,  1.0 * texOffset * uSpread)) * 0.15;
            color += texture2D(uTexture, vTexCoord + vec2(0.0,  2.0 * texOffset * uSpread)) * 0.12;
            color += texture2D(uTexture, vTexCoord + vec2(0.0,  3.0 * texOffset * uSpread)) * 0.09;
            color += texture2D(uTexture, vTexCoord + vec2(0.0,  4.0 * texOffset * uSpread)) * 0.05;

            gl_FragColor = color;
        }
    """
    )

    private val maskBlur = GlProgram(VERT, MASK_BLUR_FRAGMENT)

    /**
     * smootherStep is the quintic 6t⁵−15t⁴+10t³, and max() keeps its divisor above zero. With
     * threshold 0.5 and softness 0.1, confidence 0.45 gives t = 0.25 and personAlpha ≈ 0.104, so
     * the output is mostly the blurred image. personAlpha 1 shows the original.
     */
    private val blend = GlProgram(
        VERT,
        """
        precision mediump float;

        varying vec2 vTexCoord;

        uniform sampler2D uOriginal;
        uniform sampler2D uBlurred;
        uniform sampler2D uMask;
        uniform float uMaskThreshold;
        uniform float uEdgeSoftness;

        float smootherStep(float edge0, float edge1, float x) {
            float t = clamp((x - edge0) / max(edge1 - edge0, 0.0001), 0.0, 1.0);
            return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
        }

        void main() {
            vec4 original = texture2D(uOriginal, vTexCoord);
            vec4 blurred = texture2D(uBlurred, vTexCoord);
            float confidence = texture2D(uMask, vTexCoord).r;

            float softness = max(uEdgeSoftness, 0.001);
            float personAlpha = smootherStep(
                uMaskThreshold - softness,
                uMaskThreshold + softness,
                confidence
            );

            gl_FragColor = mix(blurred, original, personAlpha);
        }
    """
    )

    /**
     * Full-size copy of the input; it is the source of the blur and the sharp side of the blend.
     */
    private val original = RenderTarget()
    /**
     * blurA and blurB are reduced-size ping-pong targets; after every blur pass the result sits in
     * blurA.
     */
    private val blurA = RenderTarget()
    private val blurB = RenderTarget()

    /**
     * Cycled by outputIndex, which wraps 0, 1, 2, 0 …
     */
    private val outputPool = Array(OUTPUT_POOL_SIZE) { RenderTarget() }

    private var outputIndex = 0

    /**
     * maskA and maskB are ping-pong targets for the mask blur, and uploadedMask receives the
     * bitmap on every call.
     */
    private val maskA = RenderTarget()
    private val maskB = RenderTarget()
    private val uploadedMask = RenderTarget()

    /**
     * Binds the texture to the unit and points the sampler uniform at that unit. glUniform affects
     * the program in use, so each caller runs program.use() first.
     */
    private fun bind2D(unit: Int, textureId: Int, uniformName: String, program: GlProgram) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(program.uniform(uniformName), unit)
    }

    /**
     * Same as bind2D, but for the external OES target used by camera-style input.
     */
    private fun bindOes(unit: Int, textureId: Int, uniformName: String, program: GlProgram) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(program.uniform(uniformName), unit)
    }

    /**
     * Example: strength 50 gives t = 0.5, spread 2.1, scale 0.6 and 3 passes. t is clamped, but
     * the pass count reads the raw value, so 150 behaves like 100 (5 passes) and any negative
     * value like 0.
     */
    private fun tuningFromStrength(blurStrength: Int): BlurTuning {
        val t = blurStrength.coerceIn(0, 100) / 100f

        val spread =
            MIN_SPREAD +
                    t * (MAX_SPREAD - MIN_SPREAD)

        val blurScale =
            MIN_BLUR_SCALE +
                    t * (MAX_BLUR_SCALE - MIN_BLUR_SCALE)

        /**
         * Discrete blur passes.
         */
        val blurPasses = when {
            // Zero passes makes process skip the blur and output the original.
            blurStrength <= 0 -> 0
            blurStrength < 20 -> 1
            blurStrength < 45 -> 2
            blurStrength < 70 -> 3
            blurStrength < 90 -> 4
            else -> 5
        }

        return BlurTuning(
            scale = blurScale,
            spread = spread,
            blurPasses = blurPasses
        )
    }

    /**
     * width and height are the input frame size in pixels. The returned texture id belongs to this
     * renderer.
     */
    fun process(
        inputTex: Int,
        inputType: VideoFrame.TextureBuffer.Type,
        maskBitmap: Bitmap,
        width: Int,
        height: Int,
        blurStrength: Int,
        maskThreshold: Float,
        edgeSoftness: Float
    ): Int {
        val tuning = tuningFromStrength(blurStrength)

        original.ensure(width, height)

        // The index advances before this call draws, so the next call gets the next pool entry.
        val currentOutput = outputPool[outputIndex]
        outputIndex = (outputIndex + 1) % outputPool.size
        currentOutput.ensure(width, height)

        // The mask targets take the frame size, not the bitmap size, and sampling scales the mask
        // to fit.
        uploadedMask.ensure(width, height)
        maskA.ensure(width, height)
        maskB.ensure(width, height)

        // For 640×360 at scale 0.2, the blur targets are 128×72; for 320×240, the 64×48 result
        // becomes 64×64 through the minimum.
        val blurWidth = (width * tuning.scale)
            .roundToInt()
            .coerceAtLeast(MIN_BLUR_SIZE)

        val blurHeight = (height * tuning.scale)
            .roundToInt()
            .coerceAtLeast(MIN_BLUR_SIZE)

        blurA.ensure(blurWidth, blurHeight)
        blurB.ensure(blurWidth, blurHeight)

        // The mask is uploaded on every call, before the mask blur that reads it.
        GLHelpers.uploadBitmapToTexture(uploadedMask.textureId, maskBitmap)

        GLES20.glViewport(0, 0, width, height)
        // Draws the input into original at full size; both branches read texture unit 0.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, original.fboId)

        when (inputType) {
            VideoFrame.TextureBuffer.Type.OES -> {
                copyOes.use()
                bindOes(0, inputTex, "uTexture", copyOes)
                copyOes.draw()
                // Leaves no external texture bound on unit 0 after the copy.
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
            }

            VideoFrame.TextureBuffer.Type.RGB -> {
                copy2D.use()
                bind2D(0, inputTex, "uTexture", copy2D)
                copy2D.draw()
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            }
        }

        // Each pass blurs the result of the previous one, separably.
        var maskTex = uploadedMask.textureId
        // Each iteration blurs horizontally into maskA, then vertically into maskB, and the next
        // iteration reads maskB. The fixed 0.00586 step means the same blur covers more pixels on
        // larger frames.
        repeat(MASK_BLUR_PASSES) {
                GLES20.glViewport(0, 0, width, height)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, maskA.fboId)
                maskBlur.use()
                bind2D(0, maskTex, "uMask", maskBlur)
                GLES20.glUniform2f(
                    maskBlur.uniform("uOffset"),
                    MASK_BLUR_RADIUS / MASK_NATIVE_SIZE,
                    0f
                )

                maskBlur.draw()

                GLES20.glViewport(0, 0, width, height)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, maskB.fboId)
                maskBlur.use()
                bind2D(0, maskA.textureId, "uMask", maskBlur)
                GLES20.glUniform2f(
                    maskBlur.uniform("uOffset"),
                    0f,
                    MASK_BLUR_RADIUS / MASK_NATIVE_SIZE
                )

                maskBlur.draw()
                // After the loop, maskTex names maskB, the three-times smoothed mask the blend
                // reads.
                maskTex = maskB.textureId
            }

        // With no blur, original is bound as both uOriginal and uBlurred, so mix returns the
        // original whatever the mask holds.
        if (tuning.blurPasses == 0 || tuning.spread <= 0.001f) {
            GLES20.glViewport(0, 0, width, height)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentOutput.fboId)
            blend.use()
            bind2D(0, original.textureId, "uOriginal", blend)
            bind2D(1, original.textureId, "uBlurred", blend)
            bind2D(2, maskTex, "uMask", blend)
            GLES20.glUniform1f(blend.uniform("uMaskThreshold"), maskThreshold)
            GLES20.glUniform1f(blend.uniform("uEdgeSoftness"), edgeSoftness)
            blend.draw()
        } else {
            // Downsamples original into blurA by drawing into the smaller viewport.
            GLES20.glViewport(0, 0, blurWidth, blurHeight)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurA.fboId)
            copy2D.use()
            bind2D(0, original.textureId, "uTexture", copy2D)
            copy2D.draw()
            // blurH reads blurA and writes blurB, then blurV reads blurB and writes blurA, so no
            // pass samples the target it draws into.
            repeat(tuning.blurPasses) {
                GLES20.glViewport(0, 0, blurWidth, blurHeight)

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurB.fboId)
                blurH.use()
                bind2D(0, blurA.textureId, "uTexture", blurH)
                GLES20.glUniform1f(
                    blurH.uniform("texOffset"),
                    1f / blurWidth
                )
                GLES20.glUniform1f(blurH.uniform("uSpread"), tuning.spread)
                blurH.draw()

                GLES20.glViewport(0, 0, blurWidth, blurHeight)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurA.fboId)
                blurV.use()
                bind2D(0, blurB.textureId, "uTexture", blurV)
                GLES20.glUniform1f(
                    blurV.uniform("texOffset"),
                    1f / blurHeight
                )
                GLES20.glUniform1f(blurV.uniform("uSpread"), tuning.spread)
                blurV.draw()
            }

            // The blend runs at full size, and the smaller blurA is stretched back up by sampling.
            GLES20.glViewport(0, 0, width, height)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentOutput.fboId)
            blend.use()

            bind2D(0, original.textureId, "uOriginal", blend)
            bind2D(1, blurA.textureId, "uBlurred", blend)
            bind2D(2, maskTex, "uMask", blend)

            GLES20.glUniform1f(
                blend.uniform("uMaskThreshold"),
                maskThreshold
            )

            GLES20.glUniform1f(
                blend.uniform("uEdgeSoftness"),
                edgeSoftness
            )

            blend.draw()
        }

        // Restores the default framebuffer and clears the 2D binding on the active unit, which is
        // unit 2 after the blend.
        GLES20.glBindFramebuffer(
            GLES20.GL_FRAMEBUFFER,
            0
        )
        GLES20.glBindTexture(
            GLES20.GL_TEXTURE_2D,
            0
        )

        GLHelpers.checkGl("GpuBlurRenderer.process")

        // This texture stays untouched until outputIndex comes back to it three calls later.
        return currentOutput.textureId
    }

    /**
     * Frees all six programs and every render target, including each pool entry.
     */
    fun release() {
        copy2D.release()
        copyOes.release()
        blurH.release()
        blurV.release()
        maskBlur.release()
        blend.release()
        original.release()
        blurA.release()
        blurB.release()
        outputPool.forEach { it.release() }
        maskA.release()
        maskB.release()
        uploadedMask.release()
    }
}
