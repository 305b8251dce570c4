/*
 * Default sampling uses linear filtering, with edges clamped on both axes.
 */
package com.alrovo.minimalitos.gl

import android.opengl.GLES20

data class TextureParams(
    val minFilter: Int = GLES20.GL_LINEAR,
    val magFilter: Int = GLES20.GL_LINEAR,
    val wrapS: Int = GLES20.GL_CLAMP_TO_EDGE,
    val wrapT: Int = GLES20.GL_CLAMP_TO_EDGE
)
