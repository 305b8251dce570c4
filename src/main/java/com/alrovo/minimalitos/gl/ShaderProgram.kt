package com.alrovo.minimalitos.gl

import android.opengl.GLES20
import android.util.Log

class ShaderProgram private constructor(
    private val programId: Int,
    private val vertId: Int,
    private val fragId: Int
) {
    /**
     * Guards use() and makes delete() idempotent; the other methods do not check it, so they still
     * issue GL calls on a deleted id.
     */
    private var isDeleted = false
    /**
     * Caches hold -1 for names that are not found, so the warning is logged once per name and the
     * GL lookup is not repeated.
     */
    private val attribCache = HashMap<String, Int>()
    private val uniformCache = HashMap<String, Int>()

    /** Activa el programa en la GPU. */
    fun use() {
        check(!isDeleted) { "ShaderProgram already deleted" }
        GLES20.glUseProgram(programId)
        checkGlError("glUseProgram")
    }

    /** ID OpenGL del programa. */
    fun id(): Int = programId

    /** Obtiene la ubicación de un atributo (con cache). */
    fun attrib(name: String): Int {
        // The lookup needs a successfully linked program; locations stay valid for this program's
        // lifetime, so caching them is sound.
        return attribCache.getOrPut(name) {
            GLES20.glGetAttribLocation(programId, name).also { loc ->
                if (loc < 0) Log.w(TAG, "Attrib not found: $name")
            }
        }
    }

    /** Obtiene la ubicación de un uniform (con cache). */
    fun uniform(name: String): Int {
        return uniformCache.getOrPut(name) {
            GLES20.glGetUniformLocation(programId, name).also { loc ->
                if (loc < 0) Log.w(TAG, "Uniform not found: $name")
            }
        }
    }

    /** Asigna un float a un uniform. */
    fun set1f(name: String, v: Float) {
        val loc = uniform(name)
        // A location below zero means the uniform is absent or was optimized out; the setter
        // silently skips it, so a misspelled name shows only in the log.
        if (loc >= 0) GLES20.glUniform1f(loc, v)
    }

    /** Asigna un int a un uniform. */
    fun set1i(name: String, v: Int) {
        val loc = uniform(name)
        if (loc >= 0) GLES20.glUniform1i(loc, v)
    }

    /** Asigna un vec2 a un uniform. */
    fun set2f(name: String, x: Float, y: Float) {
        val loc = uniform(name)
        if (loc >= 0) GLES20.glUniform2f(loc, x, y)
    }

    /** Asigna un vec3 a un uniform. */
    fun set3f(name: String, x: Float, y: Float, z: Float) {
        val loc = uniform(name)
        if (loc >= 0) GLES20.glUniform3f(loc, x, y, z)
    }

    /** Asigna un vec4 a un uniform. */
    fun set4f(name: String, x: Float, y: Float, z: Float, w: Float) {
        val loc = uniform(name)
        if (loc >= 0) GLES20.glUniform4f(loc, x, y, z, w)
    }

    /** Asigna una matriz 4x4 a un uniform. */
    fun setMat4(name: String, mat: FloatArray, transpose: Boolean = false) {
        val loc = uniform(name)
        // Writes one matrix from offset 0, so mat must hold at least 16 floats.
        if (loc >= 0) GLES20.glUniformMatrix4fv(loc, 1, transpose, mat, 0)
    }

    /** Habilita y describe un atributo de vértice. */
    fun enableAttrib(
        name: String,
        size: Int,
        type: Int,
        normalized: Boolean,
        stride: Int,
        ptr: java.nio.Buffer
    ) {
        val loc = attrib(name)
        if (loc >= 0) {
            GLES20.glEnableVertexAttribArray(loc)
            GLES20.glVertexAttribPointer(loc, size, type, normalized, stride, ptr)
        }
    }

    /** Deshabilita un atributo de vértice. */
    fun disableAttrib(name: String) {
        val loc = attrib(name)
        if (loc >= 0) GLES20.glDisableVertexAttribArray(loc)
    }

    /** Valida el programa con el driver. */
    fun validate(): Boolean {
        // Validation depends on the current GL state, such as the texture units bound to samplers,
        // so call it just before drawing.
        GLES20.glValidateProgram(programId)
        val status = IntArray(1)
        GLES20.glGetProgramiv(programId, GLES20.GL_VALIDATE_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(programId)
            Log.w(TAG, "Program validate log:\n$log")
            return false
        }
        return true
    }

    /** Libera todos los recursos OpenGL. */
    fun delete() {
        // A second call returns early, so shaders and the program are never deleted twice.
        if (isDeleted) return
        // Unbinding first makes the program deletion take effect immediately rather than waiting
        // until the program stops being current.
        GLES20.glUseProgram(0)
        GLES20.glDetachShader(programId, vertId)
        GLES20.glDetachShader(programId, fragId)
        GLES20.glDeleteShader(vertId)
        GLES20.glDeleteShader(fragId)
        GLES20.glDeleteProgram(programId)
        isDeleted = true
    }

    companion object {
        private const val TAG = "ShaderProgram"

        /** Crea un ShaderProgram desde código fuente vertex y fragment. */
        fun fromSources(vertexSrc: String, fragmentSrc: String): ShaderProgram {
            val vertShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc)
            // A failed compile or link deletes the shaders already compiled before it throws.
            val fragShader = try {
                compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc)
            } catch (e: RuntimeException) {
                GLES20.glDeleteShader(vertShader); throw e
            }
            val program = try {
                linkProgram(vertShader, fragShader)
            } catch (e: RuntimeException) {
                GLES20.glDeleteShader(vertShader); GLES20.glDeleteShader(fragShader); throw e
            }
            return ShaderProgram(program, vertShader, fragShader)
        }

        private fun compileShader(type: Int, src: String): Int {
            val shader = GLES20.glCreateShader(type)
            require(shader != 0) { "glCreateShader failed" }
            GLES20.glShaderSource(shader, src)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(shader)
                // The log must be read before the delete; afterwards the shader id is no longer
                // valid.
                GLES20.glDeleteShader(shader) // evitar fuga si falla
                throw RuntimeException("Shader compile error:\n$log")
            }
            return shader
        }

        private fun linkProgram(vs: Int, fs: Int): Int {
            val program = GLES20.glCreateProgram()
            require(program != 0) { "glCreateProgram failed" }
            GLES20.glAttachShader(program, vs)
            GLES20.glAttachShader(program, fs)
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            if (status[0] == 0) {
                val log = GLES20.glGetProgramInfoLog(program)
                GLES20.glDeleteProgram(program) // evitar fuga si falla
                throw RuntimeException("Program link error:\n$log")
            }
            return program
        }

        private fun checkGlError(op: String) {
            // glGetError returns only one pending flag, and an earlier failing call may be
            // reported under this op's name.
            val err = GLES20.glGetError()
            if (err != GLES20.GL_NO_ERROR) {
                Log.w(TAG, "$op: glError 0x${Integer.toHexString(err)}")
            }
        }
    }
}
