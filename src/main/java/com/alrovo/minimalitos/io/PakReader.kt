package com.alrovo.minimalitos.io

import android.content.Context
import android.content.res.AssetFileDescriptor
import com.alrovo.minimalitos.controllers.ResourceManager
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

class PakReader private constructor(
    private val baseOffset: Long,           // where .pak starts inside the AFD (or 0 from disk)
    private val afd: AssetFileDescriptor?,  // null when opened from file
    private val ch: FileChannel,
    val frameCount: Int,
    val width: Int,
    val height: Int,
    val rowStride: Int,
    private val dataOffset: Long,           // relative to header start
    private val offsets: LongArray,         // per-frame, relative to dataOffset
    private val lengths: IntArray
) : Closeable {

    fun readInto(index: Int, target: ByteBuffer) {
        require(index in 0 until frameCount)

        var remaining = lengths[index]
        // The absolute file position is baseOffset + dataOffset + offsets[index], for example 0 +
        // 4096 + 1024 = 5120 for a file opened from disk.
        var pos = baseOffset + dataOffset + offsets[index]

        target.clear()
        while (remaining > 0) {
            // Limit how many bytes we ask the channel to read next
            val toRead = minOf(remaining, target.remaining())
            // A slice lets the read stop at toRead bytes without changing target's limit; the
            // slice writes into target's memory, so target's position is moved by hand afterwards.
            val dstSlice = target.slice()          // shares memory, independent position/limit
            dstSlice.limit(toRead)

            val n = ch.read(dstSlice, pos)
            // A positional read returns -1 at end of file, and 0 would loop forever, so both count
            // as a truncated frame.
            if (n <= 0) throw RuntimeException("Unexpected EOF in frame $index")

            // Advance destination position by what we actually read
            target.position(target.position() + n)
            pos += n
            remaining -= n
        }
        // On return, position is 0 and limit is the number of bytes copied, ready for consumers.
        target.flip()
    }

    override fun close() {
        // Each close is wrapped on its own so a failure on the channel still lets the descriptor
        // close.
        runCatching { ch.close() }
        runCatching { afd?.close() }
    }

    companion object {
        /**
         * These are the ASCII bytes of "PAK0" read as a little-endian 32-bit integer.
         */
        private const val MAGIC = 0x304B4150 // "PAK0" little-endian

        /** Opens a .pak file relative to the HD resources directory. */
        fun openFromDisk(ctx: Context, relativePath: String): PakReader {
            val dir = ResourceManager.hdDir(ctx)
            val file = File(dir, relativePath)
            require(file.exists()) { "PAK not found: ${file.absolutePath}" }
            val ch = FileInputStream(file).channel
            // A file that fails to parse has its channel closed before the error propagates.
            return try {
                parse(ch, 0L, null)
            } catch (t: Throwable) {
                ch.close(); throw t
            }
        }

        private fun parse(ch: FileChannel, baseOffset: Long, afd: AssetFileDescriptor?): PakReader {
            val i32 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            val i64 = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)

            var pos = baseOffset

            // Both helpers reuse one buffer and flip it after filling, so each value is read
            // before the next call overwrites it.
            fun readU32(): Int { ch.readFullyAt(i32, pos); pos += 4; return i32.int }
            fun readU64(): Long { ch.readFullyAt(i64, pos); pos += 8; return i64.long }

            val magic = readU32(); require(magic == MAGIC) { "Bad magic: $magic" }
            val ver   = readU32(); require(ver == 1) { "Bad version: $ver" }
            val fc    = readU32()
            val w     = readU32()
            val h     = readU32()
            val rs    = readU32()
            val dataOff = readU64()

            val offsets = LongArray(fc)
            val lengths = IntArray(fc)
            // The table starts at byte 32, right after the seven header fields (six 4-byte values
            // plus the 8-byte dataOff), so it reads from a separate cursor instead of pos.
            var p = baseOffset + 32 // fixed header size before table
            for (idx in 0 until fc) {
                // Each table entry is 16 bytes: an 8-byte offset relative to dataOffset, then an
                // 8-byte length truncated to Int.
                offsets[idx] = run { ch.readFullyAt(i64, p); p += 8; i64.long }
                lengths[idx] = run { ch.readFullyAt(i64, p); p += 8; i64.long.toInt() }
            }
            return PakReader(baseOffset, afd, ch, fc, w, h, rs, dataOff, offsets, lengths)
        }

        private fun FileChannel.readFullyAt(dst: ByteBuffer, pos: Long) {
            var off = pos
            dst.clear()
            while (dst.hasRemaining()) {
                val n = read(dst, off)
                if (n <= 0) throw RuntimeException("Unexpected EOF @ $off")
                off += n
            }
            dst.flip()
        }
    }
}
