/*
 * Loads a raw RGBA asset of known dimensions into a ByteBuffer and can pass the result to
 * Texture2D.fromRGBA. The buffer is either a read-only memory map of the asset's byte range or a
 * copy into a direct buffer. read tries the map first and runs the copy only when opening or
 * mapping throws. Both paths require the asset to hold exactly width*height*4 bytes, return null
 * otherwise, and hand back buffers with position 0.
 */
package com.alrovo.minimalitos.io

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.util.Log
import com.alrovo.minimalitos.gl.Texture2D
import com.alrovo.minimalitos.gl.TextureParams
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

object RgbaAssetLoader {

    private const val TAG = "RgbaAssetLoader"

    @Throws(IOException::class)
    fun read(
        ctx: Context,
        assetPath: String,
        width: Int,
        height: Int,
        reuse: ByteBuffer? = null
    ): ByteBuffer? {
        // Four bytes per pixel, so a 256x128 image needs 256*128*4 = 131072 bytes.
        val expected = width * height * 4

        // Try to map the file directly (fast). If the asset can't be opened or mapped, fall back to a copy.
        return try {
            // A null from mapExact is returned as is. Only a thrown error reaches the copy below,
            // so a size mismatch on the mapped path never falls through to copying.
            ctx.assets.openFd(assetPath).use { afd ->
                mapExact(afd, expected)?.order(ByteOrder.nativeOrder())?.rewindAndReturn()
            }
        } catch (_: Throwable) {
            copyExact(ctx, assetPath, expected, reuse)?.rewindAndReturn()
        }
    }

    /**
     * Convenience: read and upload into a Texture2D.
     * Returns the Texture2D or null on size mismatch.
     */
    @Throws(IOException::class)
    fun intoTexture(
        ctx: Context,
        assetPath: String,
        width: Int,
        height: Int,
        params: TextureParams = TextureParams()
    ): Texture2D? {
        // No reuse buffer is passed, so when the copy path runs it allocates a new direct buffer
        // on each call.
        val buf = read(ctx, assetPath, width, height)
        return if (buf != null) {
            Texture2D.fromRGBA(buf, width, height, params)
        } else null
    }

    /* -------------------- internals -------------------- */

    @Throws(IOException::class)
    private fun mapExact(afd: AssetFileDescriptor, expected: Int): ByteBuffer? {
        val len = afd.length
        if (len < 0) return null // unknown length → can't map

        if (len.toInt() != expected) {
            Log.w(TAG, "Size mismatch (map): expected=$expected, got=$len")
            return null
        }
        // The mapping covers just this asset's range inside the descriptor's file, starting at
        // startOffset, and stays usable after the channel is closed here.
        FileInputStream(afd.fileDescriptor).channel.use { ch ->
            return ch.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.length)
        }
    }

    @Throws(IOException::class)
    private fun copyExact(
        ctx: Context,
        assetPath: String,
        expected: Int,
        reuse: ByteBuffer? = null
    ): ByteBuffer? {
        val dst = when {
            reuse != null -> {
                require(reuse.isDirect) { "reuse must be a direct ByteBuffer" }
                require(reuse.capacity() >= expected) { "reuse.capacity() < expectedBytes" }
                // A reused buffer keeps its own byte order, and its limit is cut to exactly one
                // image.
                reuse.apply { clear(); limit(expected) }
            }
            else -> ByteBuffer.allocateDirect(expected).order(ByteOrder.nativeOrder())
        }

        ctx.assets.open(assetPath).use { input ->
            val tmp = ByteArray(64 * 1024)
            var total = 0
            while (true) {
                val n = input.read(tmp)
                if (n <= 0) break
                total += n
                // Checked before put, so dst never receives more than expected bytes and put
                // cannot overflow it.
                if (total > expected) {
                    Log.w(TAG, "Size mismatch (copy): expected=$expected, got>${total}")
                    return null
                }
                dst.put(tmp, 0, n)
            }
            if (total != expected) {
                Log.w(TAG, "Size mismatch (copy): expected=$expected, got=$total")
                return null
            }
        }
        return dst
    }

    /**
     * Resets only the position, so the limit stays at the image size left by the copy or the map.
     */
    private fun <T : ByteBuffer> T.rewindAndReturn(): T {
        this.position(0)
        return this
    }
}
