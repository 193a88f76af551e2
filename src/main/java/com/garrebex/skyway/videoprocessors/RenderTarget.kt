/*
 * Keeps a texture and framebuffer pair. If a texture already exists at the requested size, ensure
 * returns at once. Otherwise it releases the old pair and makes a new RGBA texture, with
 * uninitialised contents and linear filtering with edge clamping, plus a framebuffer that has it
 * as colour attachment. Both bindings are reset to 0 afterwards.
 */
package com.garrebex.skyway.videoprocessors

import android.opengl.GLES20

/** An RGBA texture with a framebuffer drawing into it, re-made only when its size changes. */
class RenderTarget {
    var fboId = 0
        private set
    var textureId = 0
        private set
    private var width = 0
    private var height = 0

    fun ensure(width: Int, height: Int) {
        // Example: ensure(1280, 720) called twice makes the objects once; a later ensure(640, 480)
        // deletes both and makes them again.
        if (textureId != 0 && this.width == width && this.height == height) return
        release()
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLHelpers.setLinearClamp()
        // Null data allocates storage without initial pixels.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
        )
        GLES20.glGenFramebuffers(1, ids, 0)
        fboId = ids[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        this.width = width
        this.height = height
    }

    /**
     * Zeroing the size as well makes the next ensure re-create both objects.
     */
    fun release() {
        if (fboId != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(fboId), 0)
        if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        fboId = 0
        textureId = 0
        width = 0
        height = 0
    }
}
