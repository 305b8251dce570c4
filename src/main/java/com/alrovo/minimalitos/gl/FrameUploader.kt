package com.alrovo.minimalitos.gl

import com.alrovo.minimalitos.views.GLSceneView

/**
 * Uploads a sprite's current frame on the GL thread when the sprite marks it dirty.
 */
class FrameUploader {
    fun uploadIfDirty(sprite: GLSceneView.Sprite) {
        // Returns with frameDirty still set when a part is missing, so the upload is tried again
        // on a later frame.
        if (!sprite.frameDirty) return
        val stream = sprite.player?.stream ?: return
        val tex = sprite.streamTex ?: return
        val staging = sprite.staging ?: return

        stream.readFrameInto(sprite.curIndex, staging)
        tex.bind()
        // A texture kept from a stream of another size is re-allocated at the new size.
        if (tex.width != stream.width || tex.height != stream.height) {
            tex.width = stream.width
            tex.height = stream.height
            tex.uploadRGBA(staging)
        } else {
            tex.subUploadRGBA(staging)
        }
        tex.unbind()
        // Cleared only after the upload is done.
        sprite.frameDirty = false
    }
}
