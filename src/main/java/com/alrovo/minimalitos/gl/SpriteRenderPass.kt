/*
 * Draws textured quads as four-vertex triangle strips, using a shader and attribute and sampler
 * locations supplied by the caller. init creates three buffers: a static UV buffer shared by every
 * draw, a static clip-space fullscreen quad, and a 32-byte dynamic buffer rewritten for each
 * sprite. The call order is init, then begin, then any mix of drawTextureFull and drawSprite, then
 * end. Both draw methods rely on begin having enabled both attributes and pointed the UV attribute
 * at its buffer.
 */
package com.alrovo.minimalitos.gl

import android.opengl.GLES20
import com.alrovo.minimalitos.views.GLSceneView
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SpriteRenderPass(
    private val shader: ShaderProgram,
    private val aPos: Int,
    private val aUv: Int,
    private val uSampler: Int
) {
    private var uvVbo = 0
    private var posVbo = 0
    private var fullPosVbo = 0

    /**
     * Guards init and release so that repeated calls neither recreate nor double-delete the
     * buffers.
     */
    private var initialized = false

    fun init() {
        if (initialized) return

        // UV: (0,0) (1,0) (0,1) (1,1) en orden TRIANGLE_STRIP coherente
        uvVbo = genBuffer()
        uploadStatic(
            uvVbo, floatArrayOf(
                0f, 0f,
                1f, 0f,
                0f, 1f,
                1f, 1f
            )
        )

        // Posiciones base para fullscreen (clip space): TL, TR, BL, BR
        posVbo = genBuffer()
        fullPosVbo = genBuffer()
        val fullPos = floatArrayOf(
            -1f, 1f,
            1f, 1f,
            -1f, -1f,
            1f, -1f
        )
        uploadStatic(fullPosVbo, fullPos)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)

        // VBO dinámico para sprites (8 floats * 4 bytes = 32)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, posVbo)
        // Passing null only reserves storage. updateSpritePositions fills it with glBufferSubData,
        // which cannot grow a buffer, so these 32 bytes must match the eight floats written there.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 8 * 4, null, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        initialized = true
    }

    fun release() {
        if (!initialized) return
        GLES20.glDeleteBuffers(1, intArrayOf(uvVbo), 0)
        GLES20.glDeleteBuffers(1, intArrayOf(posVbo), 0)
        GLES20.glDeleteBuffers(1, intArrayOf(fullPosVbo), 0)
        // Zeroing the ids and clearing the flag lets a later init create the buffers again.
        uvVbo = 0; posVbo = 0; fullPosVbo = 0
        initialized = false
    }

    /** Activa el programa y los atributos de la pasada; llamar antes de dibujar. */
    fun begin() {
        shader.use()
        // UV siempre activo para esta pasada
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, uvVbo)
        GLES20.glEnableVertexAttribArray(aUv)
        // With a buffer bound, offset 0 reads from that VBO rather than client memory, and this
        // pointer stays in place for every draw until end.
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, 0)
        // Posiciones se configuran al draw (según tipo de draw)
        GLES20.glEnableVertexAttribArray(aPos)
    }

    fun end() {
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aUv)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /** Dibuja un fullscreen quad (usando fullPosVbo + uvVbo). */
    fun drawTextureFull(tex: Texture2D) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fullPosVbo)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, 0)

        tex.bind(0)
        GLES20.glUniform1i(uSampler, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        tex.unbind(0)
    }

    /** Dibuja UN sprite con su textura. Requiere begin() activo. */
    fun drawSprite(sprite: GLSceneView.Sprite) {
        // A sprite without streamTex draws nothing and leaves the pass state unchanged.
        val tex = sprite.streamTex ?: return

        // VBO dinámico con las posiciones del sprite
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, posVbo)
        // Must run while posVbo is bound, because glBufferSubData writes to whatever buffer is
        // bound to GL_ARRAY_BUFFER.
        updateSpritePositions(sprite)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, 0)

        // Textura del sprite
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.id)
        GLES20.glUniform1i(uSampler, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Limpieza de estado sensible
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /**
     * Treats x,y as the centre and w,h as half-extents. For example, x=0, y=0, w=0.5, h=0.25 gives
     * l=-0.5, r=0.5, t=0.25, b=-0.25, a quad one unit wide and half a unit tall.
     */
    private fun updateSpritePositions(s: GLSceneView.Sprite) {
        val l = s.x - s.w
        val r = s.x + s.w
        val t = s.y + s.h
        val b = s.y - s.h
        val data = floatArrayOf(
            l, t,   // TL
            r, t,   // TR
            l, b,   // BL
            r, b    // BR
        )
        // position(0) resets only the float view, so bb itself stays at position 0 and GL reads
        // all 32 bytes.
        val bb = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
        bb.asFloatBuffer().put(data).position(0)
        GLES20.glBufferSubData(
            GLES20.GL_ARRAY_BUFFER,
            0,
            data.size * 4,
            bb
        )
    }

    // Helpers
    private fun genBuffer(): Int {
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        return ids[0]
    }

    private fun uploadStatic(vbo: Int, data: FloatArray) {
        val bb = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
        bb.asFloatBuffer().put(data).position(0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.size * 4, bb, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }
}
