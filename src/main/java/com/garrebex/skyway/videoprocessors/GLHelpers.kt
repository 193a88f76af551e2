package com.garrebex.skyway.videoprocessors

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.garrebex.skyway.core.util.Logger

object GLHelpers {
    /** Replaces the contents of the 2D texture [textureId] with [bitmap]. */
    fun uploadBitmapToTexture(textureId: Int, bitmap: Bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        setLinearClamp()
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /** Logs a pending GL error, if any, under [tag]. */
    fun checkGl(tag: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) Logger.logW("$tag: GL error 0x${Integer.toHexString(error)}")
    }

    /** Linear filtering and edge clamping for the bound 2D texture. */
    internal fun setLinearClamp() {
        val target = GLES20.GL_TEXTURE_2D
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }
}
