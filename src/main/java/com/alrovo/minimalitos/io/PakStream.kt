package com.alrovo.minimalitos.io

import android.content.Context
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PakStream private constructor(
    private val reader: PakReader
) : Closeable {
    val width: Int get() = reader.width
    val height: Int get() = reader.height
    val frameCount: Int get() = reader.frameCount

    /**
     * Four bytes per pixel: a 256x128 frame needs 131072 bytes. The Int product can overflow for
     * very large dimensions.
     */
    val frameByteSize: Int get() = (width * height) shl 2 // RGBA8888

    /**
     * Reads frame `index` into `dst`.
     * - `dst` MUST be a direct ByteBuffer
     * - After return: dst.position = 0, dst.limit = number of bytes read
     * - Synchronized per instance
     */
    @Synchronized
    fun readFrameInto(index: Int, dst: ByteBuffer): ByteBuffer {
        require(index in 0 until frameCount) {
            "Frame index out of range: $index (0..${frameCount - 1})"
        }
        // Ensure dst is direct and big enough
        require(dst.isDirect) { "Destination buffer must be direct" }
        val need = frameByteSize
        require(dst.capacity() >= need) { "Destination capacity ${dst.capacity()} < required $need" }

        // Prepare dst
        dst.clear()
        // Capping the limit at one frame makes PakReader read at most one frame's bytes, even when
        // dst has more capacity.
        dst.limit(need)

        reader.readInto(index, dst)

        // After reader.readInto, dst should be flipped already by PakReader, but we keep this safe
        dst.position(0)
        return dst
    }

    /**
     * Creates a new direct staging buffer sized for one frame. (Optional helper)
     */
    fun allocateStaging(): ByteBuffer {
        // This buffer is direct so it meets readFrameInto's requirement, and it is sized exactly
        // to one frame.
        return ByteBuffer.allocateDirect(frameByteSize).order(ByteOrder.nativeOrder())
    }

    override fun close() {
        reader.close()
    }

    companion object {
        /**
         * Opens the .pak file relative to the HD resources directory and wraps it in PakStream.
         * Internally uses PakReader.openFromDisk(...)
         */
        fun openFromAssets(ctx: Context, assetPath: String): PakStream {
            // Despite its name, this opens from the HD resources directory on disk rather than
            // from the APK assets.
            val reader = PakReader.openFromDisk(ctx, assetPath)
            return PakStream(reader)
        }
    }
}
