/*
 * Wraps one GL texture name that holds RGBA data at one byte per channel. create generates the
 * name, binds it to unit 0, applies the filter and wrap parameters, allocates empty storage and
 * unbinds. fromRGBA then rebinds the texture and fills it. setParams and the upload methods act on
 * whatever texture is bound to GL_TEXTURE_2D on the active unit, so bind must come first.
 */
package com.alrovo.minimalitos.gl

import android.opengl.GLES20
import java.nio.ByteBuffer

class Texture2D private constructor(
    val id: Int,
    var width: Int,
    var height: Int
) {
    /**
     * Set by delete, and checked by bind so that a freed name is never rebound.
     */
    private var deleted = false

    /** Enlaza la textura al slot indicado. */
    fun bind(unit: Int = 0) {
        check(!deleted) { "Texture deleted" }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
    }

    /** Desenlaza la textura del slot indicado. */
    fun unbind(unit: Int = 0) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /** Configura parámetros de filtrado y envoltura. */
    fun setParams(p: TextureParams = TextureParams()) {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, p.minFilter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, p.magFilter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, p.wrapS)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, p.wrapT)
    }

    /** Crea la imagen vacía en la memoria GPU. */
    fun allocateRGBA() {
        // Alignment 1 means rows are read tightly packed, with no padding to four-byte boundaries.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        // A null pixel pointer reserves width*height*4 bytes of undefined content, sized from the
        // current width and height fields.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
            width, height, 0, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE, null
        )
    }

    /** Sube datos RGBA completos. */
    fun uploadRGBA(buffer: ByteBuffer) {
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        // buffer must hold at least width*height*4 bytes; a 64x32 texture, for example, needs
        // 8192.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
            width, height, 0, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE, buffer
        )
    }

    /** Actualiza parcialmente la textura. */
    fun subUploadRGBA(buffer: ByteBuffer, x: Int = 0, y: Int = 0, w: Int = width, h: Int = height) {
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        // Rewrites a region without reallocating, so x+w and y+h must stay within the size set by
        // the last glTexImage2D.
        GLES20.glTexSubImage2D(
            GLES20.GL_TEXTURE_2D, 0, x, y, w, h,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer
        )
    }

    /** Libera la textura de la GPU. */
    fun delete() {
        // A second call returns here, so delete can safely run more than once.
        if (deleted) return
        GLES20.glDeleteTextures(1, intArrayOf(id), 0)
        deleted = true
    }

    companion object {
        /** Crea una textura RGBA vacía con parámetros. */
        fun create(width: Int, height: Int, params: TextureParams = TextureParams()): Texture2D {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            require(ids[0] != 0) { "glGenTextures failed" }
            return Texture2D(ids[0], width, height).apply {
                bind()
                setParams(params)
                allocateRGBA()
                unbind()
            }
        }

        /** Crea una textura RGBA lista para usarse. */
        fun fromRGBA(
            buffer: ByteBuffer,
            width: Int,
            height: Int,
            params: TextureParams = TextureParams()
        ): Texture2D {
            return create(width, height, params).apply {
                // uploadRGBA calls glTexImage2D again, replacing the empty storage from create
                // with the given pixels.
                bind(); uploadRGBA(buffer); unbind()
            }
        }
    }
}
