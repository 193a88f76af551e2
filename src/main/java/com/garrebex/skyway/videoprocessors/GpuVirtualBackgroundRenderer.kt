/*
 * Draws each frame in three GPU stages. First it copies the input texture (OES or 2D) into a 2D
 * target. Then it blurs the uploaded person mask with repeated horizontal and vertical passes.
 * Finally it blends the copy over a background texture through the blurred mask, with cover-fit
 * scaling. Render targets are re-made only when the size changes, and the background bitmap is
 * uploaded only when a different object is passed. Outputs rotate through a pool of three, so a
 * returned texture is not drawn over by the next two calls. release frees the programs, the
 * targets and the background texture.
 */
package com.garrebex.skyway.videoprocessors

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.garrebex.skyway.videoprocessors.GpuBlurRenderer.Companion.COPY_2D_FRAGMENT
import com.garrebex.skyway.videoprocessors.GpuBlurRenderer.Companion.COPY_OES_FRAGMENT
import com.garrebex.skyway.videoprocessors.GpuBlurRenderer.Companion.MASK_BLUR_FRAGMENT
import com.garrebex.skyway.videoprocessors.GpuBlurRenderer.Companion.VERT
import org.webrtc.VideoFrame

/**
 * Composites the person over a background image, as [GpuBlurRenderer] does over a blurred frame.
 * Every method issues GLES20 calls, so it must run on the thread that owns the GL context.
 */
class GpuVirtualBackgroundRenderer {

    private companion object {
        /**
         * Outputs are taken in turn: calls 1, 2 and 3 use slots 0, 1 and 2, and call 4 draws into
         * slot 0 again.
         */
        const val OUTPUT_POOL_SIZE = 3
        /**
         * Each pass is one horizontal draw and one vertical draw, so three passes make six draws.
         */
        const val MASK_BLUR_PASSES = 3

        /** Mask blur step: 1.5 texels of a 256-wide mask. */
        const val MASK_STEP = 1.5f / 256f
    }

    /**
     * All four programs are built in the constructor. The renderer must therefore be created on
     * the GL thread, and construction throws if a shader fails.
     */
    private val copy2D = GlProgram(VERT, COPY_2D_FRAGMENT)

    private val copyOes = GlProgram(VERT, COPY_OES_FRAGMENT)

    private val maskBlur = GlProgram(VERT, MASK_BLUR_FRAGMENT)

    private val blend = GlProgram(VERT, VirtualBackgroundShaders.FRAGMENT_BLEND)

    private val original = RenderTarget()
    private val uploadedMask = RenderTarget()
    private val maskA = RenderTarget()
    private val maskB = RenderTarget()
    /**
     * Each output slot keeps its own texture, so a texture returned by process stays valid until
     * its slot comes round again.
     */
    private val outputPool = Array(OUTPUT_POOL_SIZE) { RenderTarget() }
    private var outputIndex = 0

    /**
     * 0 means no background texture has been generated yet.
     */
    private var backgroundTex = 0
    private var uploadedBackground: Bitmap? = null

    /**
     * Binds a texture to the given unit and points the sampler uniform at that unit. glUniform1i
     * applies to the current program, so drawInto must have made this program current first.
     */
    private fun bind(unit: Int, target: Int, textureId: Int, uniformName: String, program: GlProgram) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, textureId)
        GLES20.glUniform1i(program.uniform(uniformName), unit)
    }

    /**
     * Sets the viewport and target framebuffer and makes the program current. Callers bind
     * textures and set uniforms only after this call.
     */
    private fun drawInto(target: RenderTarget, width: Int, height: Int, program: GlProgram) {
        GLES20.glViewport(0, 0, width, height)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.fboId)
        program.use()
    }

    /**
     * Returns the composited texture. It belongs to this renderer and is drawn into again three
     * calls later.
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
        // ensure re-creates a target only when width or height differ from its last size, so
        // frames of a steady size reuse all of them.
        original.ensure(width, height)
        uploadedMask.ensure(width, height)
        maskA.ensure(width, height)
        maskB.ensure(width, height)
        val output = outputPool[outputIndex]
        outputIndex = (outputIndex + 1) % OUTPUT_POOL_SIZE
        output.ensure(width, height)

        // The mask is uploaded on every call. uploadBitmapToTexture redefines the texture storage
        // with the bitmap's own size.
        GLHelpers.uploadBitmapToTexture(uploadedMask.textureId, maskBitmap)
        // The background texture is generated once, on first use, and kept until release.
        if (backgroundTex == 0) {
            backgroundTex = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        }
        // The bitmap is compared by reference: passing the same Bitmap object again skips the
        // upload, so pixels changed in place on that object are not re-sent.
        if (uploadedBackground !== backgroundBitmap) {
            GLHelpers.uploadBitmapToTexture(backgroundTex, backgroundBitmap)
            uploadedBackground = backgroundBitmap
        }

        // An OES input needs the external-image sampler, so both the copy program and the bind
        // target follow the input type.
        val oes = inputType == VideoFrame.TextureBuffer.Type.OES
        val copy = if (oes) copyOes else copy2D
        drawInto(original, width, height, copy)
        bind(0, if (oes) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D,
            inputTex, "uTexture", copy)
        copy.draw()

        // Horizontal into maskA, then vertical into maskB; the result is always in maskB.
        var maskTex = uploadedMask.textureId
        // The first pass reads the uploaded mask; each later pass reads maskB, the previous pass's
        // result.
        repeat(MASK_BLUR_PASSES) {
            drawInto(maskA, width, height, maskBlur)
            bind(0, GLES20.GL_TEXTURE_2D, maskTex, "uMask", maskBlur)
            GLES20.glUniform2f(maskBlur.uniform("uOffset"), MASK_STEP, 0f)
            maskBlur.draw()
            drawInto(maskB, width, height, maskBlur)
            bind(0, GLES20.GL_TEXTURE_2D, maskA.textureId, "uMask", maskBlur)
            GLES20.glUniform2f(maskBlur.uniform("uOffset"), 0f, MASK_STEP)
            maskBlur.draw()
            maskTex = maskB.textureId
        }

        // Cover fit: the background fills the frame, cropped evenly on its longer side.
        val frameAspect = width.toFloat() / height
        val bgAspect = backgroundBitmap.width.toFloat() / backgroundBitmap.height
        // Example: a 1280×720 frame (aspect 1.78) with a 1000×1000 background gives scaleX 1 and
        // scaleY ≈ 0.56. A 2000×1000 background (aspect 2.0) gives scaleX ≈ 0.89 and scaleY 1.
        val scaleX = if (bgAspect > frameAspect) frameAspect / bgAspect else 1f
        val scaleY = if (bgAspect > frameAspect) 1f else bgAspect / frameAspect

        drawInto(output, width, height, blend)
        bind(0, GLES20.GL_TEXTURE_2D, original.textureId, "uOriginal", blend)
        bind(1, GLES20.GL_TEXTURE_2D, backgroundTex, "uBackground", blend)
        bind(2, GLES20.GL_TEXTURE_2D, maskTex, "uMask", blend)
        GLES20.glUniform1f(blend.uniform("uMaskThreshold"), maskThreshold)
        GLES20.glUniform1f(blend.uniform("uEdgeSoftness"), edgeSoftness)
        GLES20.glUniform1f(blend.uniform("uBgScaleX"), scaleX)
        GLES20.glUniform1f(blend.uniform("uBgScaleY"), scaleY)
        // Each offset is half the unused range, which centres the scaled window. For scaleX ≈ 0.89
        // the X offset is ≈ 0.056.
        GLES20.glUniform1f(blend.uniform("uBgOffsetX"), (1f - scaleX) / 2f)
        GLES20.glUniform1f(blend.uniform("uBgOffsetY"), (1f - scaleY) / 2f)
        blend.draw()

        // The default framebuffer and texture binding 0 are restored before returning.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLHelpers.checkGl("GpuVirtualBackgroundRenderer.process")
        return output.textureId
    }

    /**
     * Deletes the programs, every render target including the whole output pool, and the
     * background texture. The bitmap reference is cleared so the next upload happens again.
     */
    fun release() {
        listOf(copy2D, copyOes, maskBlur, blend).forEach { it.release() }
        (listOf(original, uploadedMask, maskA, maskB) + outputPool).forEach { it.release() }
        if (backgroundTex != 0) GLES20.glDeleteTextures(1, intArrayOf(backgroundTex), 0)
        backgroundTex = 0
        uploadedBackground = null
    }
}
