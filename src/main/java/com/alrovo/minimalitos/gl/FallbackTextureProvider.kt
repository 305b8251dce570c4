package com.alrovo.minimalitos.gl

import android.content.Context
import com.alrovo.minimalitos.io.RgbaAssetLoader
import com.alrovo.minimalitos.utils.AppScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The full-screen texture drawn under the sprites: the raw RGBA asset at path, read off the GL
 * thread for the size asked for, made into a texture on the GL thread (queueEvent) and published
 * on the UI thread (postToUi). A size already asked for is not loaded again.
 */
class FallbackTextureProvider(
    private val context: Context,
    private val path: String,
    private val queueEvent: (() -> Unit) -> Unit,
    private val postToUi: (() -> Unit) -> Unit
) {
    @Volatile
    var texture: Texture2D? = null
        private set

    private var requestedSize: Pair<Int, Int>? = null

    fun ensure(width: Int, height: Int) {
        synchronized(this) {
            // Compared and recorded under the lock, so two calls for the same size start only one
            // load.
            if (requestedSize == width to height) return
            requestedSize = width to height
        }
        AppScope.launch(Dispatchers.IO) {
            // A failed read leaves texture as it is. requestedSize stays set, so that size is not
            // tried again.
            val buf = runCatching { RgbaAssetLoader.read(context, path, width, height) }.getOrNull()
                ?: return@launch
            queueEvent {
                val tex = Texture2D.fromRGBA(buf, width, height)
                // Swapped on the UI thread. The old texture is deleted back on the GL thread,
                // where its context is current.
                postToUi {
                    val old = texture
                    texture = tex
                    old?.let { queueEvent { it.delete() } }
                }
            }
        }
    }
}
