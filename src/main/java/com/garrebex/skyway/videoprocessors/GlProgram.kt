/*
 * Compiles a vertex shader and a fragment shader, links them into a program, then deletes the
 * shaders right after linking. A failure at any step deletes what was made and throws
 * RuntimeException with the GL info log. Callers call use, set uniforms through uniform, and then
 * call draw. uniform caches each location by name. draw feeds two shared direct buffers,
 * describing a full-screen quad, to the position and texture-coordinate attributes and draws them
 * as a four-vertex triangle strip. release deletes the program and empties the cache.
 */
package com.garrebex.skyway.videoprocessors

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A linked GL program drawing a full-screen quad through the attributes `aPosition` and
 * `aTexCoord`. Must be built, used and released on the thread that owns the GL context.
 */
class GlProgram(vertexSource: String, fragmentSource: String) {

    private companion object {
        /**
         * Clip-space corners in strip order: bottom-left, bottom-right, top-left, top-right. The
         * texture coordinates below match them corner for corner, so (−1,−1) samples (0,0).
         */
        val QUAD_POSITIONS = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val QUAD_TEX_COORDS = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        /**
         * glVertexAttribPointer with client-side arrays needs a direct, native-order buffer. Each
         * float takes 4 bytes, and the position is reset to 0 so reading starts at the first
         * value.
         */
        fun floatBuffer(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply { put(values); position(0) }

        fun compile(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            if (shader == 0) throw RuntimeException("glCreateShader($type) failed")
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            // On a failed compile the shader is deleted before throwing, so no shader object is
            // left behind.
            if (status[0] != GLES20.GL_TRUE) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException("Shader compile failed: $log")
            }
            return shader
        }
    }

    private var program: Int
    private val positionLocation: Int
    private val texCoordLocation: Int
    private val uniforms = HashMap<String, Int>()

    init {
        val vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource)
        // If the fragment shader fails, the vertex shader that already compiled is deleted before
        // rethrowing.
        val fragment = try {
            compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        } catch (e: RuntimeException) {
            GLES20.glDeleteShader(vertex)
            throw e
        }
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        // The shaders are freed together with the program.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // A program id of 0 means glCreateProgram itself failed.
        if (program == 0 || status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw RuntimeException("Program link failed: $log")
        }
        // A location of −1 means the attribute is absent or unused by the shaders; enable and the
        // disable calls in draw skip it.
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord")
    }

    fun use() {
        GLES20.glUseProgram(program)
    }

    /** Location of the uniform [name], looked up once. */
    fun uniform(name: String): Int =
        uniforms.getOrPut(name) { GLES20.glGetUniformLocation(program, name) }

    /** Draws the full-screen quad into the bound framebuffer. */
    fun draw() {
        enable(positionLocation, QUAD_POSITIONS)
        enable(texCoordLocation, QUAD_TEX_COORDS)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Disabling the arrays after the draw keeps them from staying enabled for whatever is
        // drawn next.
        if (positionLocation >= 0) GLES20.glDisableVertexAttribArray(positionLocation)
        if (texCoordLocation >= 0) GLES20.glDisableVertexAttribArray(texCoordLocation)
    }

    private fun enable(location: Int, data: FloatBuffer) {
        if (location < 0) return
        GLES20.glEnableVertexAttribArray(location)
        // Two floats per vertex, tightly packed (stride 0), read from the client-side buffer.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, data)
    }

    /**
     * A second call deletes nothing, because program is then 0. The cached uniform locations are
     * dropped because they belonged to the deleted program.
     */
    fun release() {
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
        uniforms.clear()
    }
}
